/* Stand-in for the spectrometer's I/O library as_io.dll (no registry serves it). It simulates a
 * 2048-pixel CCD spectrometer looking at a halogen lamp: counts = dark offset + dark current +
 * lamp signal times integration time, with shot and read noise, clipped at the 14-bit ADC.
 * The light reaching the detector is the lamp's times the number in the file light_level of the
 * working folder, read at every scan (0 = light blocked, 0.5 = half the light; 1 without the
 * file), so a user can block the light or put a darker sample while the program runs. */
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#include "as_io.h"

static const float coef[5] = {190.2f, 0.3815f, -2.15e-5f, 0.0f, 0.0f};
static int opened;
static int tint_ms = 20;
static int n_avg = 1;
static double ready_at;   /* seconds, monotonic */
static int scanned;
static uint64_t rng = 88172645463325252ULL;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec * 1e-9;
}

static double uniform(void) {
    rng ^= rng << 13;
    rng ^= rng >> 7;
    rng ^= rng << 17;
    return ((rng >> 11) + 0.5) / 9007199254740992.0;
}

static double gauss(void) {
    return sqrt(-2.0 * log(uniform())) * cos(2.0 * M_PI * uniform());
}

int asio_open(void) {
    if (!opened)
        rng ^= (uint64_t)(now() * 1e9);
    opened = 1;
    return 0;
}

void asio_close(void) { opened = 0; scanned = 0; }

int asio_is_open(void) { return opened; }

void asio_coefficients(float out[5]) { memcpy(out, coef, sizeof coef); }

void asio_start(int integration_ms, int averages) {
    tint_ms = integration_ms > 0 ? integration_ms : 1;
    n_avg = averages > 0 ? averages : 1;
    ready_at = now() + tint_ms * n_avg * 1e-3;
    scanned = 1;
}

int asio_ready(void) { return scanned && now() >= ready_at; }

int asio_has_data(void) { return asio_ready(); }

static double wavelength(int p) {
    return coef[0] + coef[1] * p + coef[2] * p * p;
}

/* lamp signal in counts per ms: a 2900 K black body seen by a silicon detector */
static double rate(double nm) {
    double l = nm * 1e-9;
    double planck = 1.0 / (pow(l / 1e-6, 5) * (exp(1.4388e-2 / (l * 2900.0)) - 1.0));
    double qe = exp(-pow((nm - 600.0) / 170.0, 2)) / (1.0 + exp(-(nm - 330.0) / 15.0));
    return 1.1e5 * planck * qe;
}

/* the number in the file light_level of the working folder, 1 without it */
static double light_level(void) {
    double level = 1.0;
    FILE *f = fopen("light_level", "r");
    if (f) {
        if (fscanf(f, "%lf", &level) != 1)
            level = 1.0;
        fclose(f);
    }
    return level < 0 ? 0 : level;
}

void asio_read(double *out, int n, int smooth, int dark_correction) {
    double raw[ASIO_PIXELS];
    double dark = 180.0 + 0.05 * tint_ms;
    double light = light_level();
    if (n > ASIO_PIXELS)
        n = ASIO_PIXELS;
    for (int p = 0; p < ASIO_PIXELS; p++) {
        double signal = rate(wavelength(p)) * tint_ms * light;
        double sigma = sqrt(signal + 16.0) / sqrt((double)n_avg);
        double c = dark + signal + sigma * gauss();
        if (c > ASIO_MAX_COUNT)
            c = ASIO_MAX_COUNT;
        if (c < 0)
            c = 0;
        raw[p] = dark_correction ? c - dark : c;
    }
    for (int p = 0; p < n; p++) {
        int lo = p - smooth < 0 ? 0 : p - smooth;
        int hi = p + smooth >= ASIO_PIXELS ? ASIO_PIXELS - 1 : p + smooth;
        double sum = 0;
        for (int k = lo; k <= hi; k++)
            sum += raw[k];
        out[p] = sum / (hi - lo + 1);
    }
}
