/* Stand-in for the spectrometer's I/O library as_io.dll (no registry serves it): the simulated
 * device behind the AS161.dll stand-in. */
#ifndef AS_IO_H
#define AS_IO_H

#define ASIO_PIXELS 2048
#define ASIO_MAX_COUNT 16383 /* 14-bit ADC */

int asio_open(void);
void asio_close(void);
int asio_is_open(void);
void asio_coefficients(float coef[5]);
void asio_start(int integration_ms, int averages);
int asio_ready(void);
int asio_has_data(void);
/* Writes n (at most ASIO_PIXELS) counts of the last scan into out. */
void asio_read(double *out, int n, int smooth_pixels, int dark_correction);

#endif
