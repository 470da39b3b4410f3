/*
 * Computes the discrete Fourier transform of a real series of one fixed length with a mixed-radix
 * scheme, and rebuilds a series from its coefficients. The constructor factors the length into 4,
 * 2, 3, 5 and then successive odd trial divisors, and fills the twiddle table wa with cosine and
 * sine pairs; after that one instance serves any number of series of exactly that length, because
 * forward and backward only read fac and wa. forward runs one butterfly stage per factor from the
 * last factor to the first, and backward runs them in factor order. Each stage reads one of two
 * equal buffers and writes the other, so the caller's array is left unchanged. Radices 2, 3, 4 and
 * 5 have dedicated butterflies, any other factor goes through a general routine, and main
 * transforms a sampled sine as a demonstration.
 */
package lordano.core.Math;

import java.io.Serializable;

import lordano.utils.Constants;
import lordano.utils.LordaNoException;

/**
 * Fast Fourier transform for a series of two or more elements. The length of
 * the series is factored into 4, 2, 3, 5 and further odd factors; the
 * transform can be performed in the forward and in the backward direction.
 */
public class FFT_TC implements Serializable, Cloneable  {
	
	/**
	 * Serialized instances carry the factor list and the twiddle table, whose layout depends on
	 * this class's stage code.
	 */
	static final long serialVersionUID = 3953178093789121094L;
	// Sqrt (2)
	private static final double SQRT_2 = Math.sqrt(2.0);
	// Sqrt (2)/2
	private static final double HALF_SQRT_2 = FFT_TC.SQRT_2 / 2.;
	// factors of the series length
	private int[] fac;
	// an array of twiddle factors
	private double[] wa;
	// Sin(60 deg)
	private static final double SIN_60 = Math.sin(1.0471975511965976);
	// Sin(18 deg)
	private static final double SIN_18 = Math.sin(0.3141592653589793);
	// Cos(18 deg)
	private static final double COS_18 = Math.cos(0.3141592653589793);
	// -Cos(36 deg)
	private static final double NEG_COS_36 = -Math.cos(0.6283185307179586);
	// Sin(36 deg)
	private static final double SIN_36 = Math.sin(0.6283185307179586);
	/**
	 * These are the factors this code tries first
	 */
	private static final int[] FACTORS = new int[] { 4, 2, 3, 5 };

	/**
	 * This method returns an array of frequency coordinates that correspond to the elements of the series as returned by the FFT.
	 * Method does not take into account any shift.
	 * @param sampleTime The sample time
	 * @return freq The elements of the frequency table
	 */
	public double[] getFrequencyPoints(double sampleTime)
	{
		// One entry per series element, because wa.length equals the length given to the
		// constructor. Index i maps to 0.5*i/(n*sampleTime): for n=4 and sampleTime=0.5 the table
		// is 0, 0.25, 0.5 and 0.75. A sampleTime of zero makes index 0 NaN and every other entry
		// infinite.
		double[] freq=new double[wa.length];
		for (int i=0;i<wa.length;i++) {
			freq[i]=0.5*i/(wa.length*sampleTime);
		}
		return freq;
	}
	
	/**
	 * The constructor - factors the length of the series and prepares the
	 * twiddle factors for the transform.
	 * 
	 * @param nin
	 *            The number of elements in the input series
	 * @throws LordaNoException
	 *             when cannot accept the array size for FFT
	 */
	public FFT_TC(int nin) throws LordaNoException {
		// Lengths of zero, one or below are refused before any array is allocated, so every
		// instance has at least two elements and at least one factor.
		if (nin < 2)
			throw new LordaNoException("FFT routine problem",
					"There is less than two elements in the series",
					"Cannot perform FFT - need more elements");
		int facCounter = 0;
		// wa also records the series length: forward, backward and getFrequencyPoints all read the
		// length from wa.length. The table is therefore allocated with exactly nin entries, even
		// though the twiddle loop below does not fill every slot.
		wa = new double[nin];
		// check the special case of no factorization
		if (nin != 1) {
			// There is room for up to 15 factors; the array is trimmed to the number actually
			// found once factoring ends.
			fac = new int[15];
			int ntest = nin;
			int j = 0;
			int icur = 0;
			// Each pass of the labelled loop picks the next trial divisor. j counts passes: the
			// first four take 4, 2, 3 and 5 from FACTORS, and later passes add 2 to the previous
			// divisor, giving 7, 9, 11 and so on. A continue to the label means the current
			// divisor no longer divides what is left, so the loop moves on to the next divisor.
			nextFactor: while (true) {
				j++;
				if (j > FACTORS.length)
					icur += 2; // after the listed factors try successive odd numbers
				else
					icur = FACTORS[j - 1];
				// Divides repeatedly by the same divisor while it divides evenly, so a repeated
				// factor is recorded once per occurrence; the loop stops when the quotient reaches
				// 1. For nin=12: 4 divides, leaving 3; 4 and 2 then fail; 3 divides, leaving 1, so
				// fac becomes {4, 3}.
				do {
					int quotient = ntest / icur;
					if (ntest - icur * quotient != 0)
						continue nextFactor;
					// this works
					facCounter++;
					fac[facCounter - 1] = icur;
					ntest = quotient;
					// keep a factor of two at the front
					if (icur == 2 && facCounter != 1) {
						for (int ii = facCounter - 2; ii >= 0; ii--)
							fac[ii + 1] = fac[ii];
						fac[0] = 2;
					}
				} while (ntest != 1);
				// clean up by allocating the right size for the factors
				int[] tmp=new int[facCounter];
				System.arraycopy(fac, 0, tmp, 0, facCounter);
				fac=tmp;
				// fill up the twiddle factors array
				double argh = 2.0 * Math.PI / nin;
				int i = 0;
				int l = 1;
				// Twiddles are built for every factor except the last one in fac. forward handles
				// that factor in its first stage and backward in its final stage, both with stride
				// 1, where the butterflies read no twiddles. For factor fac[k1-1], l is the
				// product of the factors before it, and iprb = nin/(l*ifact) is the stride that
				// factor's stage uses.
				for (int k1 = 1; k1 < facCounter; k1++) {
					int ifact = fac[k1 - 1];
					int k = 0;
					int nfft = l * ifact;
					int iprb = nin / nfft;
					// For each of the ifact-1 non-trivial branches, one block of iprb entries is
					// laid out, and the blocks follow one another in wa. A stage finds its blocks
					// by summing (ifact-1)*stride over the factors processed earlier in factor
					// order.
					for (int k2 = 1; k2 <= ifact - 1; k2++) {
						k += l;
						int ii = i;
						double arg = k * argh;
						double ic = 0.0;
						// Fills (iprb-1)/2 cosine/sine pairs for the angles ic*k*2*pi/nin, with ic
						// = 1, 2, ..., starting at the block's first slot. For nin=12 with fac
						// {4,3}: l=1 and iprb=3, giving one pair per branch, so wa[0..1], wa[3..4]
						// and wa[6..7] hold the cosine and sine of 30, 60 and 90 degrees.
						for (int j1 = 3; j1 <= iprb; j1 += 2) {
							ii += 2;
							ic += 1.0;
							double arg1 = ic * arg;
							wa[ii - 2] = Math.cos(arg1);
							wa[ii - 1] = Math.sin(arg1);
						}
						i += iprb;
					}
					l = nfft;
				}
				// The labelled loop is left only through this return, once the factors and
				// twiddles are built; its continue statements only advance the trial divisor.
				return;
			}
		}
		fac = new int[0];
	}

	/**
	 * FFT in the forward direction. The Fourier coefficients are put into the
	 * output sequence.
	 * 
	 * @param in
	 *            input array to be transformed
	 * @throws LordaNoException
	 *             when cannot perform transform due to array size mismatch or
	 *             a failure during the transform
	 * @return out transformed array
	 */
	public double[] forward(double[] in) throws LordaNoException {
		// The series length and the stage count both come from the tables built by the
		// constructor.
		int nin = wa.length;
		int auxSize = fac.length;
		// A null array fails here with NullPointerException. This check is outside the try below,
		// so the failure is not wrapped in LordaNoException.
		if (in.length != nin)
			throw new LordaNoException("Forward FFT problem",
					"Illegal number of elements - does not match originla size",
					"Operation is aborted");
		// Works on a copy plus a second buffer of the same size, so the caller's array is never
		// written; each stage reads one buffer and fills the other.
		double[] dataIn = in.clone();
		double[] dataOut = new double[nin];
		// special case of just one point
		if (nin == 1)
			return dataIn;
		// bwd1 records which buffer holds the current data. It is flipped at the top of every
		// stage, so the first stage sees false. False means read dataIn and write dataOut, and
		// true means the reverse; after the loop, the buffer written last is returned.
		boolean bwd1 = true;
		// Stages run from the last factor to the first, so they meet the twiddle blocks in
		// reverse. ip therefore starts at the end of the table and steps back by (ifact-1)*i
		// before each stage.
		int ip = nin;
		int nfftr = nin;
		try {
			// For nin=12 with fac {4,3}, the first stage takes factor 3 with l=4, i=1 and ip=10,
			// and needs no twiddles. The second takes factor 4 with l=1, i=3 and ip=1, so
			// radix4Forward receives twiddle starts 0, 3 and 6, which are the blocks the
			// constructor filled.
			for (int k = 1; k <= auxSize; k++) {
				// Factor into which we are transforming now
				int ifact = fac[auxSize - k];
				// number of sequences after this stage
				int l = nfftr / ifact;
				// i is the stride into the data
				int i = nin / nfftr;
				// iprb, the stride times the remaining sequence count, is used only by the general
				// routine, as the row length of its flattened views.
				int iprb = i * l;
				// starting point in the twiddle factors
				ip += -(ifact - 1) * i;
				bwd1 = !bwd1;// this decides the direction of data flow
				// Twiddle starts are passed zero-based, one per non-trivial branch, each i entries
				// after the previous one.
				if (ifact == 4) {
					int ip1 = ip + i;
					int ip2 = ip1 + i;
					if (bwd1) {
						radix4Forward(i, l, dataOut, dataIn, ip - 1,
								ip1 - 1, ip2 - 1);
					} else {
						radix4Forward(i, l, dataIn, dataOut, ip - 1,
								ip1 - 1, ip2 - 1);
					}
				} else if (ifact == 2) {
					// The radix-2 butterfly is written out twice, once for each buffer direction.
					// With stride 1 it reduces to a sum and a difference: input {a, b} gives a+b
					// at position 0 and a-b at position 1.
					if (bwd1) {
						dataIn[0] = dataOut[0] + dataOut[i];
						dataIn[i * 2 - 1] = dataOut[0] - dataOut[i];
						if (i != 1) {
							int i4 = i + 2;
							// Columns m2-2 and m2-1 hold one complex value. The second half is
							// rotated by the twiddle pair at ip+m2-4 and ip+m2-3 (multiplied by
							// cosine minus i sine), then added to and subtracted from the first
							// half. The results go to column m2 and to the mirrored position ii
							// counted from the end of the row.
							for (int m2 = 3; m2 <= i; m2 += 2) {
								int ii = i4 - m2;
								double aux1 = wa[ip + m2 - 4] * dataOut[i + m2 - 2]
										+ wa[ip + m2 - 3] * dataOut[i + m2 - 1];
								double aux2 = wa[ip + m2 - 4] * dataOut[i + m2 - 1]
										- wa[ip + m2 - 3] * dataOut[i + m2 - 2];
								dataIn[m2 - 1] = dataOut[m2 - 1] + aux2;
								dataIn[ii + i - 1] = aux2 - dataOut[m2 - 1];
								dataIn[m2 - 2] = dataOut[m2 - 2] + aux1;
								dataIn[ii + i - 2] = dataOut[m2 - 2] - aux1;
							}
							// When i is even, the pair loop stops short of column i-1, which is
							// handled alone: its value is copied, and the paired value from the
							// second half is stored with its sign flipped.
							if (i % 2 != 1) {
								dataIn[i] = -dataOut[i + i - 1];
								dataIn[i - 1] = dataOut[i - 1];
							}
						}
					} else {
						dataOut[0] = dataIn[0] + dataIn[i];
						dataOut[i * 2 - 1] = dataIn[0] - dataIn[i];
						if (i != 1) {
							int i4 = i + 2;
							for (int m2 = 3; m2 <= i; m2 += 2) {
								int ii = i4 - m2;
								double aux1 = wa[ip + m2 - 4] * dataIn[i + m2 - 2]
										+ wa[ip + m2 - 3] * dataIn[i + m2 - 1];
								double aux2 = wa[ip + m2 - 4] * dataIn[i + m2 - 1]
										- wa[ip + m2 - 3] * dataIn[i + m2 - 2];
								dataOut[m2 - 1] = dataIn[m2 - 1] + aux2;
								dataOut[ii + i - 1] = aux2 - dataIn[m2 - 1];
								dataOut[m2 - 2] = dataIn[m2 - 2] + aux1;
								dataOut[ii + i - 2] = dataIn[m2 - 2] - aux1;
							}
							if (i % 2 != 1) {
								dataOut[i] = -dataIn[i + i - 1];
								dataOut[i - 1] = dataIn[i - 1];
							}
						}
					}
				} else if (ifact == 3) {
					int ip1 = ip + i;
					if (bwd1) {
						radix3Forward(i, l, dataOut, dataIn, ip - 1,
								ip1 - 1);
					} else {
						radix3Forward(i, l, dataIn, dataOut, ip - 1,
								ip1 - 1);
					}
				} else if (ifact == 5) {
					int ip1 = ip + i;
					int ip2 = ip1 + i;
					int ip3 = ip2 + i;
					if (bwd1) {
						radix5Forward(i, l, dataOut, dataIn, ip - 1,
								ip1 - 1, ip2 - 1, ip3 - 1);
					} else {
						radix5Forward(i, l, dataIn, dataOut, ip - 1,
								ip1 - 1, ip2 - 1, ip3 - 1);
					}
				} else {
					// general radix
					if (i == 1)
						bwd1 = !bwd1;

					if (bwd1) {
						// radixNForward leaves its result in the array passed first and uses the
						// other array only as work space. bwd1 is then set so that the next
						// stage's flip selects that first array as its source, or so that it is
						// returned if this was the last stage.
						radixNForward(i, ifact, l, iprb, dataOut, dataOut,
								dataOut, dataIn, dataIn, ip - 1);
						bwd1 = false;
					} else {
						radixNForward(i, ifact, l, iprb, dataIn, dataIn,
								dataIn, dataOut, dataOut, ip - 1);
						bwd1 = true;
					}
				}
				// The sequences produced by this stage become the input count for the next factor.
				nfftr = l;
			}
		} catch (Exception ex) {
			// Any runtime failure inside the stages, such as an index outside an array, is
			// rethrown as LordaNoException carrying the original message.
			throw new LordaNoException("Forward FFT problem:", ex.getMessage(),
					"Operation is aborted");
		}
		// bwd1 false after the last stage means the last write went to dataOut.
		if (!bwd1)
			return dataOut;
		else
			return dataIn;
	}

	// radix 3
	private void radix3Forward(int i, int nfftr, double[] dataIn,
			double[] dataOut, int ipj, int ipk) {
		// three dimensional views of the data - in and out
		StridedView3 in=new StridedView3(dataIn, i, nfftr);
		// Going by the loops, the input view is addressed as (branch, sequence, column) over nfftr
		// sequences, and the output view as (sequence, branch, column) with three branches. One
		// call therefore combines every group of three for all sequences.
		StridedView3 out=new StridedView3(dataOut, i, 3);
		// Column 0 of each branch is real, so it gets a plain 3-point butterfly. -0.5 and SIN_60
		// are the cosine and sine of 120 degrees. Inputs {1, 0, 0} store 1 in both real slots and
		// 0 in the SIN_60 slot.
		for (int l = 0; l < nfftr; l++) {
			double t0 = in.get(1, l, 0) + in.get(2, l, 0);
			out.set(l, 0, 0, in.get(0, l, 0) + t0);
			out.set(l, 2, 0, SIN_60 * (in.get(2, l, 0) - in.get(1, l, 0)));
			out.set(l, 1, i - 1, in.get(0, l, 0) + -0.5 * t0);
		}
		// With stride 1 there are no further columns, and no twiddle is read.
		if (i == 1)
			return;
		int i4 = i + 2;
		// Both branches compute identical values; they differ only in loop nesting, chosen by
		// comparing the number of complex pairs per row, (i-1)/2, with the sequence count.
		if ((i - 1) / 2 >= nfftr) {
			for (int l = 0; l < nfftr; l++) {
				for (int m2 = 3; m2 <= i; m2 += 2) {
					int ii = i4 - m2;
					// aux1/aux2 and aux3/aux4 are branches 1 and 2 multiplied by the conjugate of
					// their twiddles, taken from the blocks starting at ipj and ipk.
					double aux1 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 2)
							+ wa[ipj + m2 - 2] * in.get(1, l, m2 - 1);
					double aux2 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 1)
							- wa[ipj + m2 - 2] * in.get(1, l, m2 - 2);
					double aux3 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 2)
							+ wa[ipk + m2 - 2] * in.get(2, l, m2 - 1);
					double aux4 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 1)
							- wa[ipk + m2 - 2] * in.get(2, l, m2 - 2);
					double t2 = aux1 + aux3;
					double t3 = aux2 + aux4;
					out.set(l, 0, m2 - 2, in.get(0, l, m2 - 2) + t2);
					out.set(l, 0, m2 - 1, in.get(0, l, m2 - 1) + t3);
					double t10 = in.get(0, l, m2 - 2) + -0.5 * t2;
					double t11 = in.get(0, l, m2 - 1) + -0.5 * t3;
					double t4 = SIN_60 * (aux2 - aux4);
					double t5 = SIN_60 * (aux3 - aux1);
					out.set(l, 2, m2 - 2, t10 + t4);
					// Differences are written at the mirrored column ii = i+2-m2, so the pair for
					// m2 and its mirror fill both ends of the output rows.
					out.set(l, 1, ii - 2, t10 - t4);
					out.set(l, 2, m2 - 1, t11 + t5);
					out.set(l, 1, ii - 1, t5 - t11);
				}
			}
		} else {
			for (int m2 = 3; m2 <= i; m2 += 2) {
				for (int l = 0; l < nfftr; l++) {
					int ii = i4 - m2;
					double aux1 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 2)
							+ wa[ipj + m2 - 2] * in.get(1, l, m2 - 1);
					double aux2 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 1)
							- wa[ipj + m2 - 2] * in.get(1, l, m2 - 2);
					double aux3 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 2)
							+ wa[ipk + m2 - 2] * in.get(2, l, m2 - 1);
					double aux4 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 1)
							- wa[ipk + m2 - 2] * in.get(2, l, m2 - 2);
					double t2 = aux1 + aux3;
					double t3 = aux2 + aux4;
					out.set(l, 0, m2 - 2, in.get(0, l, m2 - 2) + t2);
					out.set(l, 0, m2 - 1, in.get(0, l, m2 - 1) + t3);
					double t10 = in.get(0, l, m2 - 2) + -0.5 * t2;
					double t11 = in.get(0, l, m2 - 1) + -0.5 * t3;
					double t4 = SIN_60 * (aux2 - aux4);
					double t5 = SIN_60 * (aux3 - aux1);
					out.set(l, 2, m2 - 2, t10 + t4);
					out.set(l, 1, ii - 2, t10 - t4);
					out.set(l, 2, m2 - 1, t11 + t5);
					out.set(l, 1, ii - 1, t5 - t11);
				}
			}
		}
	}

	// radix 4
	private void radix4Forward(int i, int nfftr, double[] dataIn,
			double[] dataOut, int ipj, int ipk, int ipl) {
		StridedView3 in=new StridedView3(dataIn, i, nfftr);
		StridedView3 out=new StridedView3(dataOut, i, 4);
		// Column 0 first: t1 sums the even branches and t0 the odd ones, giving the sum and
		// difference outputs, and the branch differences fill the other two slots. Inputs
		// {1,1,1,1} give 4 in the first slot and 0 elsewhere.
		for (int l = 0; l < nfftr; l++) {
			// do the k=1 element in advance
			double t0 = in.get(1, l, 0) + in.get(3, l, 0);
			double t1 = in.get(0, l, 0) + in.get(2, l, 0);

			out.set(l, 0, 0, t0 + t1);
			out.set(l, 3, i - 1, t1 - t0);
			out.set(l, 1, i - 1, in.get(0, l, 0) - in.get(2, l, 0));
			out.set(l, 2, 0, in.get(3, l, 0) - in.get(1, l, 0));
		}
		if (i == 1)
			return;
		int i4 = i + 2;
		// As in the radix-3 stage, the two loop nestings compute the same values.
		if ((i - 1) / 2 >= nfftr) {
			for (int l = 0; l < nfftr; l++) {
				for (int m2 = 3; m2 <= i; m2 += 2) {
					int ii = i4 - m2;
					double aux1 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 2)
							+ wa[ipj + m2 - 2] * in.get(1, l, m2 - 1);
					double aux2 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 1)
							- wa[ipj + m2 - 2] * in.get(1, l, m2 - 2);
					double aux3 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 2)
							+ wa[ipk + m2 - 2] * in.get(2, l, m2 - 1);
					double aux4 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 1)
							- wa[ipk + m2 - 2] * in.get(2, l, m2 - 2);
					double aux5 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 2)
							+ wa[ipl + m2 - 2] * in.get(3, l, m2 - 1);
					double aux6 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 1)
							- wa[ipl + m2 - 2] * in.get(3, l, m2 - 2);
					// Sums and differences of rotated branches 1 and 3 (t2 to t5) and of branch 0
					// with rotated branch 2 (t6 to t9) form the four outputs, each stored at
					// column m2 or at its mirror ii.
					double t2 = aux1 + aux5;
					double t4 = aux5 - aux1;
					double t3 = aux2 + aux6;
					double t5 = aux2 - aux6;
					double t6 = in.get(0, l, m2 - 1) + aux4;
					double t7 = in.get(0, l, m2 - 1) - aux4;
					double t8 = in.get(0, l, m2 - 2) + aux3;
					double t9 = in.get(0, l, m2 - 2) - aux3;
					out.set(l, 0, m2 - 2, t2 + t8);
					out.set(l, 3, ii - 2, t8 - t2);
					out.set(l, 0, m2 - 1, t3 + t6);
					out.set(l, 3, ii - 1, t3 - t6);
					out.set(l, 2, m2 - 2, t5 + t9);
					out.set(l, 1, ii - 2, t9 - t5);
					out.set(l, 2, m2 - 1, t4 + t7);
					out.set(l, 1, ii - 1, t4 - t7);
				}
			}
		} else {
			for (int m2 = 3; m2 <= i; m2 += 2) {
				for (int l = 0; l < nfftr; l++) {
					int ii = i4 - m2;
					double aux1 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 2)
							+ wa[ipj + m2 - 2] * in.get(1, l, m2 - 1);
					double aux2 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 1)
							- wa[ipj + m2 - 2] * in.get(1, l, m2 - 2);
					double aux3 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 2)
							+ wa[ipk + m2 - 2] * in.get(2, l, m2 - 1);
					double aux4 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 1)
							- wa[ipk + m2 - 2] * in.get(2, l, m2 - 2);
					double aux5 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 2)
							+ wa[ipl + m2 - 2] * in.get(3, l, m2 - 1);
					double aux6 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 1)
							- wa[ipl + m2 - 2] * in.get(3, l, m2 - 2);
					double t2 = aux1 + aux5;
					double t4 = aux5 - aux1;
					double t3 = aux2 + aux6;
					double t5 = aux2 - aux6;
					double t6 = in.get(0, l, m2 - 1) + aux4;
					double t7 = in.get(0, l, m2 - 1) - aux4;
					double t8 = in.get(0, l, m2 - 2) + aux3;
					double t9 = in.get(0, l, m2 - 2) - aux3;
					out.set(l, 0, m2 - 2, t2 + t8);
					out.set(l, 3, ii - 2, t8 - t2);
					out.set(l, 0, m2 - 1, t3 + t6);
					out.set(l, 3, ii - 1, t3 - t6);
					out.set(l, 2, m2 - 2, t5 + t9);
					out.set(l, 1, ii - 2, t9 - t5);
					out.set(l, 2, m2 - 1, t4 + t7);
					out.set(l, 1, ii - 1, t4 - t7);
				}
			}
		}
		// For even i, column i-1 is left over by the pair loop. Its rotation by an eighth of a
		// turn needs only the fixed factor HALF_SQRT_2.
		if (i%2==1) return;
		for (int l = 0; l < nfftr; l++) {
			double aux1 = -HALF_SQRT_2 * (in.get(1, l, i - 1) + in.get(3, l, i - 1));
			double aux2 = HALF_SQRT_2 * (in.get(1, l, i - 1) - in.get(3, l, i - 1));
			out.set(l, 0, i - 1, aux2 + in.get(0, l, i - 1));
			out.set(l, 2, i - 1, in.get(0, l, i - 1) - aux2);
			out.set(l, 1, 0, aux1 - in.get(2, l, i - 1));
			out.set(l, 3, 0, aux1 + in.get(2, l, i - 1));
		}
	}

	// radix 5
	private void radix5Forward(int i, int nfftr, double[] dataIn,
			double[] dataOut, int ipj, int ipk, int ipl, int ipm) {
		StridedView3 in=new StridedView3(dataIn, i, nfftr);
		StridedView3 out=new StridedView3(dataOut, i, 5);
		// SIN_18 and NEG_COS_36 equal cos 72 and cos 144 degrees, the real parts of the fifth
		// roots of unity, and COS_18 and SIN_36 equal sin 72 and sin 144. Inputs {1,0,0,0,0} give
		// 1 in the three real slots and 0 in the two imaginary ones.
		for (int l = 0; l < nfftr; l++) {
			double t0 = in.get(4, l, 0) + in.get(1, l, 0);
			double t1 = in.get(4, l, 0) - in.get(1, l, 0);
			double t2 = in.get(3, l, 0) + in.get(2, l, 0);
			double t3 = in.get(3, l, 0) - in.get(2, l, 0);
			out.set(l, 0, 0, in.get(0, l, 0) + t0 + t2);
			out.set(l, 1, i - 1, in.get(0, l, 0) + SIN_18 * t0 + NEG_COS_36 * t2);
			out.set(l, 2, 0, COS_18 * t1 + SIN_36 * t3);
			out.set(l, 3, i - 1, in.get(0, l, 0) + NEG_COS_36 * t0 + SIN_18 * t2);
			out.set(l, 4, 0, SIN_36 * t1 - COS_18 * t3);
		}
		if (i == 1)
			return;
		int i4 = i + 2;
		if ((i - 1) / 2 >= nfftr) {
			for (int l = 0; l < nfftr; l++) {
				for (int m2 = 3; m2 <= i; m2 += 2) {
					int ii = i4 - m2;
					double aux1 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 2)
							+ wa[ipj + m2 - 2] * in.get(1, l, m2 - 1);
					double aux2 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 1)
							- wa[ipj + m2 - 2] * in.get(1, l, m2 - 2);
					double aux3 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 2)
							+ wa[ipk + m2 - 2] * in.get(2, l, m2 - 1);
					double aux4 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 1)
							- wa[ipk + m2 - 2] * in.get(2, l, m2 - 2);
					double aux5 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 2)
							+ wa[ipl + m2 - 2] * in.get(3, l, m2 - 1);
					double aux6 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 1)
							- wa[ipl + m2 - 2] * in.get(3, l, m2 - 2);
					double aux7 = wa[ipm + m2 - 3] * in.get(4, l, m2 - 2)
							+ wa[ipm + m2 - 2] * in.get(4, l, m2 - 1);
					double aux8 = wa[ipm + m2 - 3] * in.get(4, l, m2 - 1)
							- wa[ipm + m2 - 2] * in.get(4, l, m2 - 2);
					// Rotated branches 1 and 4 and rotated branches 2 and 3 are paired into sums
					// (t3, t4, t6, t5) and differences (ta, tb, tc, td), which the fixed root
					// coefficients combine into the five outputs.
					double t3 = aux1 + aux7;
					double ta = aux7 - aux1;
					double td = aux2 - aux8;
					double t6 = aux2 + aux8;
					double t4 = aux3 + aux5;
					double tb = aux5 - aux3;
					double tc = aux4 - aux6;
					double t5 = aux4 + aux6;
					out.set(l, 0, m2 - 2, in.get(0, l, m2 - 2) + t3 + t4);
					out.set(l, 0, m2 - 1, in.get(0, l, m2 - 1) + t6 + t5);
					double tr2 = in.get(0, l, m2 - 2) + SIN_18 * t3 + NEG_COS_36 * t4;
					double ti2 = in.get(0, l, m2 - 1) + SIN_18 * t6 + NEG_COS_36 * t5;
					double tr3 = in.get(0, l, m2 - 2) + NEG_COS_36 * t3 + SIN_18 * t4;
					double ti3 = in.get(0, l, m2 - 1) + NEG_COS_36 * t6 + SIN_18 * t5;
					double tr5 = COS_18 * td + SIN_36 * tc;
					double ti5 = COS_18 * ta + SIN_36 * tb;
					double tr4 = SIN_36 * td - COS_18 * tc;
					double ti4 = SIN_36 * ta - COS_18 * tb;
					out.set(l, 2, m2 - 2, tr2 + tr5);
					out.set(l, 1, ii - 2, tr2 - tr5);
					out.set(l, 2, m2 - 1, ti2 + ti5);
					out.set(l, 1, ii - 1, ti5 - ti2);
					out.set(l, 4, m2 - 2, tr3 + tr4);
					out.set(l, 3, ii - 2, tr3 - tr4);
					out.set(l, 4, m2 - 1, ti3 + ti4);
					out.set(l, 3, ii - 1, ti4 - ti3);
				}
			}
		} else {
			for (int m2 = 3; m2 <= i; m2 += 2) {
				for (int l = 0; l < nfftr; l++) {
					int ii = i4 - m2;
					double aux1 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 2)
							+ wa[ipj + m2 - 2] * in.get(1, l, m2 - 1);
					double aux2 = wa[ipj + m2 - 3] * in.get(1, l, m2 - 1)
							- wa[ipj + m2 - 2] * in.get(1, l, m2 - 2);
					double aux3 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 2)
							+ wa[ipk + m2 - 2] * in.get(2, l, m2 - 1);
					double aux4 = wa[ipk + m2 - 3] * in.get(2, l, m2 - 1)
							- wa[ipk + m2 - 2] * in.get(2, l, m2 - 2);
					double aux5 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 2)
							+ wa[ipl + m2 - 2] * in.get(3, l, m2 - 1);
					double aux6 = wa[ipl + m2 - 3] * in.get(3, l, m2 - 1)
							- wa[ipl + m2 - 2] * in.get(3, l, m2 - 2);
					double aux7 = wa[ipm + m2 - 3] * in.get(4, l, m2 - 2)
							+ wa[ipm + m2 - 2] * in.get(4, l, m2 - 1);
					double aux8 = wa[ipm + m2 - 3] * in.get(4, l, m2 - 1)
							- wa[ipm + m2 - 2] * in.get(4, l, m2 - 2);
					double t3 = aux1 + aux7;
					double ta = aux7 - aux1;
					double td = aux2 - aux8;
					double t6 = aux2 + aux8;
					double t4 = aux3 + aux5;
					double tb = aux5 - aux3;
					double tc = aux4 - aux6;
					double t5 = aux4 + aux6;
					out.set(l, 0, m2 - 2, in.get(0, l, m2 - 2) + t3 + t4);
					out.set(l, 0, m2 - 1, in.get(0, l, m2 - 1) + t6 + t5);
					double tr2 = in.get(0, l, m2 - 2) + SIN_18 * t3 + NEG_COS_36 * t4;
					double ti2 = in.get(0, l, m2 - 1) + SIN_18 * t6 + NEG_COS_36 * t5;
					double tr3 = in.get(0, l, m2 - 2) + NEG_COS_36 * t3 + SIN_18 * t4;
					double ti3 = in.get(0, l, m2 - 1) + NEG_COS_36 * t6 + SIN_18 * t5;
					double tr5 = COS_18 * td + SIN_36 * tc;
					double ti5 = COS_18 * ta + SIN_36 * tb;
					double tr4 = SIN_36 * td - COS_18 * tc;
					double ti4 = SIN_36 * ta - COS_18 * tb;
					out.set(l, 2, m2 - 2, tr2 + tr5);
					out.set(l, 1, ii - 2, tr2 - tr5);
					out.set(l, 2, m2 - 1, ti2 + ti5);
					out.set(l, 1, ii - 1, ti5 - ti2);
					out.set(l, 4, m2 - 2, tr3 + tr4);
					out.set(l, 3, ii - 2, tr3 - tr4);
					out.set(l, 4, m2 - 1, ti3 + ti4);
					out.set(l, 3, ii - 1, ti4 - ti3);
				}
			}
		}
	}

	// generic radix
	private void radixNForward(int i, int ifact, int nfftr, int l2,
			double[] ain, double[] a, double[] b, double[] cin, double[] c,
			int twidx) {
		// These six 256-entry arrays hold one block of rotation coefficients for the single-row
		// path used when l2 is 1.
		double[] ct = new double[256];
		double[] wt = new double[256];
		double[] ch_t = new double[256];
		double[] wr = new double[256];
		double[] wi = new double[256];
		double[] ch_r = new double[256];
		// in views the first array in output layout (sequence, branch, column), while out and
		// temp1 view the first array and the work array in input layout (branch, sequence,
		// column). wtable and wtable1 address the same two arrays as (branch, position within a
		// row of l2 entries).
		StridedView3 in=new StridedView3(ain, i, ifact);
		StridedView3 out=new StridedView3(a, i, nfftr);
		StridedView1 wtable=new StridedView1(b, l2);
		StridedView3 temp1=new StridedView3(cin, i, nfftr);
		StridedView1 wtable1=new StridedView1(c, l2);
		// tau is one ifact-th of a turn; tc and ts are its cosine and sine, from which all other
		// rotations are built by repeated multiplication.
		double tau = 2.0 * Math.PI / ifact;
		double tc = Math.cos(tau);
		double ts = Math.sin(tau);
		// Branches are handled in mirrored pairs j and jc = ifact+2-j (one-based), for j = 2..vl.
		// For ifact=7, vl=4 and the pairs are (2,7), (3,6) and (4,5). vi mirrors columns the same
		// way, and vj is the number of complex pairs in a row.
		int vl = (ifact + 1) / 2;
		int vk = ifact + 2;
		int vi = i + 2;
		int vj = (i - 1) / 2;
		// With stride 1, the data arrives in the work array, and its first branch row is copied
		// into the first array.
		if (i == 1) {
			wtable.set(0, 0, wtable1.get(0, 0));
			if (l2 != 1) {
				for (int ik = 2; ik <= l2; ik++) {
					wtable.set(0, ik - 1, wtable1.get(0, ik - 1));
				}
			}
		} else {
			// Otherwise the data is in the first array: branch 0 and column 0 of the other
			// branches are copied to the work array, and the remaining columns are then rotated
			// into it.
			wtable1.set(0, 0, wtable.get(0, 0));
			if (l2 != 1) {
				for (int ik = 2; ik <= l2; ik++) {
					wtable1.set(0, ik - 1, wtable.get(0, ik - 1));
				}
			}
			for (int j = 2; j <= ifact; j++) {
				for (int k = 0; k < nfftr; k++) {
					temp1.set(j - 1, k, 0, out.get(j - 1, k, 0));
				}
			}
			// apply the twiddle factors
			if (vj < nfftr) {
				// With offset -i, branch j (counted from 1) reads the block starting at
				// twidx+i*(j-1), which matches the constructor's layout of one i-entry block per
				// branch.
				int offset = -i;
				for (int j = 1; j <= ifact - 1; j++) {
					for (int m = 1; m <= (i - 1) / 2; m++) {
						for (int k = 0; k < nfftr; k++) {
							temp1.set(j, k, m * 2 - 1,
									wa[twidx + offset + i * j + (m - 1) * 2] * out.get(j, k, m * 2 - 1)
									+ wa[twidx + offset + i * j + m * 2 - 1] * out.get(j, k, (m - 1) * 2 + 2));
							temp1.set(j, k, (m - 1) * 2 + 2,
									wa[twidx + offset + i * j + (m - 1) * 2] * out.get(j, k, (m - 1) * 2 + 2)
									- wa[twidx + offset + i * j + m * 2 - 1] * out.get(j, k, m * 2 - 1));
						}
					}
				}
				// The rotated branches are folded back into the first array as sums and
				// differences of each mirrored pair. This is the input expected by the weighted
				// sums below.
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					for (int m = 3; m <= i; m += 2) {
						for (int k = 0; k < nfftr; k++) {
							out.set(j - 1, k, m - 2, temp1.get(j - 1, k, m - 2) + temp1.get(jc - 1, k, m - 2));
							out.set(jc - 1, k, m - 2, temp1.get(j - 1, k, m - 1) - temp1.get(jc - 1, k, m - 1));
							out.set(j - 1, k, m - 1, temp1.get(j - 1, k, m - 1) + temp1.get(jc - 1, k, m - 1));
							out.set(jc - 1, k, m - 1, temp1.get(jc - 1, k, m - 2) - temp1.get(j - 1, k, m - 2));
						}
					}
				}
			} else {
				int offset = -i;
				for (int j = 1; j <= ifact - 1; j++) {
					for (int k = 0; k < nfftr; k++) {
						for (int m = 1; m <= (i - 1) / 2; m++) {
							temp1.set(j, k, m * 2 - 1,
									wa[twidx + offset + i * j + m * 2 - 2] * out.get(j, k, m * 2 - 1)
									+ wa[twidx + offset + i * j + m * 2 - 1] * out.get(j, k, m * 2));
							temp1.set(j, k, m * 2,
									wa[twidx + offset + i * j + m * 2 - 2] * out.get(j, k, m * 2)
									- wa[twidx + offset + i * j + m * 2 - 1] * out.get(j, k, m * 2 - 1));
						}
					}
				}
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					for (int k = 0; k < nfftr; k++) {
						for (int m = 3; m <= i; m += 2) {
							out.set(j - 1, k, m - 2, temp1.get(j - 1, k, m - 2) + temp1.get(jc - 1, k, m - 2));
							out.set(jc - 1, k, m - 2, temp1.get(j - 1, k, m - 1) - temp1.get(jc - 1, k, m - 1));
							out.set(j - 1, k, m - 1, temp1.get(j - 1, k, m - 1) + temp1.get(jc - 1, k, m - 1));
							out.set(jc - 1, k, m - 1, temp1.get(jc - 1, k, m - 2) - temp1.get(j - 1, k, m - 2));
						}
					}
				}
			}
		}
		// Column 0 is real, so its mirrored pairs need only a sum and a difference.
		for (int j = 2; j <= vl; j++) {
			int jc = vk - j;
			for (int k = 0; k < nfftr; k++) {
				out.set(j - 1, k, 0, temp1.get(j - 1, k, 0) + temp1.get(jc - 1, k, 0));
				out.set(jc - 1, k, 0, temp1.get(jc - 1, k, 0) - temp1.get(j - 1, k, 0));
			}
		}
		// ar1 and ai1 start at angle zero and advance by tau once per output pair.
		double ar1 = 1.0;
		double ai1 = 0.0;
		// Each output branch pair j, jc is a weighted sum over all input pairs. The weights ar2
		// and ai2 are the cosine and sine of (j-1)*(m-1)*tau, obtained by repeated multiplication
		// by dc2+i*ds2 rather than by calls to cos and sin.
		if (l2 != 1) {
			for (int j = 2; j <= vl; j++) {
				int jc = vk - j;
				double arTmp = tc * ar1 - ts * ai1;
				ai1 = tc * ai1 + ts * ar1;
				ar1 = arTmp;
				for (int ik = 1; ik <= l2; ik++) {
					wtable1.set(j - 1, ik - 1, wtable.get(0, ik - 1) + ar1 * wtable.get(1, ik - 1));
					wtable1.set(jc - 1, ik - 1, ai1 * wtable.get(ifact - 1, ik - 1));
				}
				double dc2 = ar1;
				double ds2 = ai1;
				double ar2 = ar1;
				double ai2 = ai1;
				for (int m = 3; m <= vl; m++) {
					int mc = vk - m;
					double ar2Tmp = dc2 * ar2 - ds2 * ai2;
					ai2 = dc2 * ai2 + ds2 * ar2;
					ar2 = ar2Tmp;
					for (int ik = 1; ik <= l2; ik++) {
						wtable1.add(j - 1, ik - 1, ar2 * wtable.get(m - 1, ik - 1));
						wtable1.add(jc - 1, ik - 1, ai2 * wtable.get(mc - 1, ik - 1));
					}
				}
			}
			// Branch 0 of the result is the plain sum of branch 0 and the first member of every
			// pair.
			for (int j = 2; j <= vl; j++) {
				for (int ik = 1; ik <= l2; ik++) {
					wtable1.add(0, ik - 1, wtable.get(j - 1, ik - 1));
				}
			}
		} else {
			// process the rotations in blocks of 256
			for (int start = 0; start <= vl - 2; start += 256) {
				int count = Math.min(vl - 1 - start, 256);
				for (int w = 1; w <= count; w++) {
					double arTmp = tc * ar1 - ts * ai1;
					ai1 = tc * ai1 + ts * ar1;
					ar1 = arTmp;
					wi[w - 1] = ar1;
					ch_t[w - 1] = ar1;
					wt[w - 1] = ar1;
					wr[w - 1] = ai1;
					ch_r[w - 1] = ai1;
					ct[w - 1] = ai1;
				}
				for (int w = 1; w <= count; w++) {
					wtable1.set(start + w, 0, wtable.get(0, 0) + wi[w - 1] * wtable.get(1, 0));
					// vk-start-w-2 is the zero-based mirror of branch start+w. For ifact=7 and
					// w=1, this is branch 6 for branch 1.
					wtable1.set(vk - start - w - 2, 0, ch_r[w - 1] * wtable.get(ifact - 1, 0));
				}
				for (int j = 1; j <= vl - 2; j++) {
					for (int w = 1; w <= count; w++) {
						// prod keeps the old wt, because ct needs it after wt has been
						// overwritten. Each pass turns wt and ct into the cosine and sine of one
						// more multiple of that output pair's angle.
						double prod = wr[w - 1] * wt[w - 1];
						wt[w - 1] = ch_t[w - 1] * wt[w - 1] - wr[w - 1] * ct[w - 1];
						wtable1.add(start + w, 0, wt[w - 1] * wtable.get(j + 1, 0));
						ct[w - 1] = ch_t[w - 1] * ct[w - 1] + prod;
						// vk-(j-1)-4 is the zero-based mirrored partner of input branch j+1, which
						// supplies the sine-weighted term.
						wtable1.add(vk - start - w - 2, 0, ct[w - 1] * wtable.get(vk - (j - 1) - 4, 0));
					}
				}
			}
			for (int j = 2; j <= vl; j++) {
				wtable1.add(0, 0, wtable.get(j - 1, 0));
			}
		}
		// Branch 0 is moved from the work array into the output layout; as in the butterflies, the
		// nesting choice does not change the values.
		if (i >= nfftr) {
			for (int k = 0; k < nfftr; k++) {
				for (int m = 1; m <= i; m++) {
					in.set(k, 0, m - 1, temp1.get(0, k, m - 1));
				}
			}
		} else {
			for (int m = 1; m <= i; m++) {
				for (int k = 0; k < nfftr; k++) {
					in.set(k, 0, m - 1, temp1.get(0, k, m - 1));
				}
			}
		}
		// Real column 0 of each pair is packed into the first array: the cosine part goes to the
		// last column of slot 2j-3 and the sine part to column 0 of slot 2j-2.
		for (int j = 2; j <= vl; j++) {
			int jc = vk - j;
			int j2 = j + j;
			for (int k = 0; k < nfftr; k++) {
				in.set(k, j2 - 3, i - 1, temp1.get(j - 1, k, 0));
				in.set(k, j2 - 2, 0, temp1.get(jc - 1, k, 0));
			}
		}
		// The other columns are packed as sums into slot 2j-2 and as differences into the mirrored
		// column ic of slot 2j-3, matching the layout the other butterflies write.
		if (i != 1) {
			if (vj >= nfftr) {
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					int j2 = j + j;
					for (int k = 0; k < nfftr; k++) {
						for (int m = 3; m <= i; m += 2) {
							int ic = vi - m;
							in.set(k, j2 - 2, m - 2, temp1.get(j - 1, k, m - 2) + temp1.get(jc - 1, k, m - 2));
							in.set(k, j2 - 3, ic - 2, temp1.get(j - 1, k, m - 2) - temp1.get(jc - 1, k, m - 2));
							in.set(k, j2 - 2, m - 1, temp1.get(j - 1, k, m - 1) + temp1.get(jc - 1, k, m - 1));
							in.set(k, j2 - 3, ic - 1, temp1.get(jc - 1, k, m - 1) - temp1.get(j - 1, k, m - 1));
						}
					}
				}
			} else {
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					int j2 = j + j;
					for (int m = 3; m <= i; m += 2) {
						int ic = vi - m;
						for (int k = 0; k < nfftr; k++) {
							in.set(k, j2 - 2, m - 2, temp1.get(j - 1, k, m - 2) + temp1.get(jc - 1, k, m - 2));
							in.set(k, j2 - 3, ic - 2, temp1.get(j - 1, k, m - 2) - temp1.get(jc - 1, k, m - 2));
							in.set(k, j2 - 2, m - 1, temp1.get(j - 1, k, m - 1) + temp1.get(jc - 1, k, m - 1));
							in.set(k, j2 - 3, ic - 1, temp1.get(jc - 1, k, m - 1) - temp1.get(j - 1, k, m - 1));
						}
					}
				}
			}
		}
	}

	/**
	 * FFT in the backward direction. The Fourier coefficients are used to
	 * generate the original signal.
	 * 
	 * @param in
	 *            input array of Fourier coefficients
	 * @return out the original signal
	 */
	public double[] backward(double[] in) {
		// The length and stage count come from the constructor's tables, as in forward.
		int nin = wa.length;
		int auxSize = fac.length;
		if (in.length != nin) {
			// a size mismatch is not reported in this direction
		}
		// As in forward, a copy and a second buffer are used, so the caller's array is not
		// written.
		double[] dataIn = in.clone();
		double[] dataOut = new double[nin];
		// special case of just one point
		if (nin == 1)
			return dataIn;
		// bwd1 false means the current data is in dataIn. Each fixed-radix stage flips the flag
		// after writing, so it always names the buffer holding the newest data.
		boolean bwd1 = false;
		// Stages run in factor order here, so ip starts at the first twiddle slot (one-based) and
		// moves forward by (ifact-1)*i after each stage.
		int ip = 1;
		int l = 1;
		// For nin=12 with fac {4,3}, the first stage takes factor 4 with l=1, i=3 and ip=1, using
		// blocks 0, 3 and 6; the second takes factor 3 with l=4, i=1 and ip=10, and reads no
		// twiddles.
		for (int k = 1; k <= auxSize; k++) {
			// Factor into which we are transforming now
			int ifact = fac[k - 1];
			int nfftr = ifact * l;
			// i is the stride into the data
			int i = nin / nfftr;
			int iprb = i * l;
			if (ifact == 4) {
				int ip1 = ip + i;
				int ip2 = ip1 + i;
				if (bwd1) {
					// result to dataIn
					radix4Backward(i, l, dataOut, dataIn, ip - 1, ip1 - 1,
							ip2 - 1);
				} else {
					// result to dataOut
					radix4Backward(i, l, dataIn, dataOut, ip - 1, ip1 - 1,
							ip2 - 1);
				}
				bwd1 = !bwd1;
			} else if (ifact == 2) {
				if (bwd1) {
					// data in dataOut
					dataIn[0] = dataOut[0] + dataOut[i * 2 - 1];
					dataIn[i] = dataOut[0] - dataOut[i * 2 - 1];
					if (i != 1) {
						int i4 = i + 2;
						for (int m2 = 3; m2 <= i; m2 += 2) {
							int ii = i4 - m2;
							dataIn[m2 - 2] = dataOut[m2 - 2] + dataOut[ii + i - 2];
							double aux1 = dataOut[m2 - 2] - dataOut[ii + i - 2];
							dataIn[m2 - 1] = dataOut[m2 - 1] - dataOut[ii + i - 1];
							double aux2 = dataOut[m2 - 1] + dataOut[ii + i - 1];
							// Here the twiddles multiply by cosine plus i sine, undoing the
							// conjugate rotation applied by the forward stage.
							dataIn[m2 + i - 2] = wa[ip + m2 - 4] * aux1 - wa[ip + m2 - 3] * aux2;
							dataIn[m2 + i - 1] = wa[ip + m2 - 4] * aux2 + wa[ip + m2 - 3] * aux1;
						}
						if (i % 2 != 1)
						{
							// For even i, the unpaired column i-1 is rebuilt by doubling the
							// stored values, with a sign change on the second one.
							dataIn[i - 1] = dataOut[i - 1] + dataOut[i - 1];
							dataIn[i * 2 - 1] = -(dataOut[i] + dataOut[i]);
						}
					}
				} else {
					// data in dataIn
					dataOut[0] = dataIn[0] + dataIn[i * 2 - 1];
					dataOut[i] = dataIn[0] - dataIn[i * 2 - 1];
					if (i != 1) {
						int i4 = i + 2;
						for (int m2 = 3; m2 <= i; m2 += 2) {
							int ii = i4 - m2;
							dataOut[m2 - 2] = dataIn[m2 - 2] + dataIn[ii + i - 2];
							double aux1 = dataIn[m2 - 2] - dataIn[ii + i - 2];
							dataOut[m2 - 1] = dataIn[m2 - 1] - dataIn[ii + i - 1];
							double aux2 = dataIn[m2 - 1] + dataIn[ii + i - 1];
							dataOut[m2 + i - 2] = wa[ip + m2 - 4] * aux1 - wa[ip + m2 - 3] * aux2;
							dataOut[m2 + i - 1] = wa[ip + m2 - 4] * aux2 + wa[ip + m2 - 3] * aux1;
						}
						if (i % 2 != 1)
						{
							dataOut[i - 1] = dataIn[i - 1] + dataIn[i - 1];
							dataOut[i * 2 - 1] = -(dataIn[i] + dataIn[i]);
						}
					}
				}
				bwd1 = !bwd1;
			} else if (ifact == 3) {
				int ip1 = ip + i;
				if (bwd1) {
					// result to dataIn
					radix3Backward(i, l, dataOut, dataIn, ip - 1, ip1 - 1);
				} else {
					// result to dataOut
					radix3Backward(i, l, dataIn, dataOut, ip - 1, ip1 - 1);
				}
				bwd1 = !bwd1;
			} else if (ifact == 5) {
				int ip1 = ip + i;
				int ip2 = ip1 + i;
				int ip3 = ip2 + i;
				if (bwd1) {
					// result to dataIn
					radix5Backward(i, l, dataOut, dataIn, ip - 1, ip1 - 1,
							ip2 - 1, ip3 - 1);
				} else {
					// result to dataOut
					radix5Backward(i, l, dataIn, dataOut, ip - 1, ip1 - 1,
							ip2 - 1, ip3 - 1);
				}
				bwd1 = !bwd1;
			} else {
				// general radix
				if (bwd1) {
					radixNBackward(i, ifact, l, iprb, dataOut, dataOut, dataOut,
							dataIn, dataIn, ip - 1);
				} else {
					radixNBackward(i, ifact, l, iprb, dataIn, dataIn, dataIn,
							dataOut, dataOut, ip - 1);
				}
				// radixNBackward leaves its result in its work array only when the stride is 1, so
				// the flag changes only then.
				if (i == 1)
					bwd1 = !bwd1;
			}
			l = nfftr;
			ip += (ifact - 1) * i;
		}
		// bwd1 true means the last write went to dataOut.
		if (bwd1) {
			return dataOut;
		} else {
			return dataIn;
		}
	}

	// radix 3 backward
	private void radix3Backward(int i, int l, double[] dataIn, double[] dataOut,
			int ip_1, int ip_2) {
		StridedView3 in=new StridedView3(dataIn, i, 3);
		StridedView3 out=new StridedView3(dataOut, i, l);
		// The input view is now addressed as (sequence, branch, column) and the output view as
		// (branch, sequence, column). Column 0 stores each real and imaginary part once, so the
		// values are doubled before the 3-point butterfly.
		for (int k = 0; k < l; k++) {
			double tr2 = in.get(k, 1, i - 1) + in.get(k, 1, i - 1);
			double cr2 = in.get(k, 0, 0) + -0.5 * tr2;
			out.set(0, k, 0, in.get(k, 0, 0) + tr2);
			double ci3 = SIN_60 * (in.get(k, 2, 0) + in.get(k, 2, 0));
			out.set(1, k, 0, cr2 - ci3);
			out.set(2, k, 0, cr2 + ci3);
		}
		if (i == 1)
			return;
		int i4 = i + 2;
		// The two nestings give identical values; the pairs at m2 and the mirrored ii are
		// recombined before the twiddle rotation.
		if ((i - 1) / 2 >= l) {
			for (int k = 0; k < l; k++) {
				for (int m2 = 3; m2 <= i; m2 += 2) {
					int ii = i4 - m2;
					double tr2 = in.get(k, 2, m2 - 2) + in.get(k, 1, ii - 2);
					double cr2 = in.get(k, 0, m2 - 2) + -0.5 * tr2;
					out.set(0, k, m2 - 2, in.get(k, 0, m2 - 2) + tr2);
					double ti2 = in.get(k, 2, m2 - 1) - in.get(k, 1, ii - 1);
					double ci2 = in.get(k, 0, m2 - 1) + -0.5 * ti2;
					out.set(0, k, m2 - 1, in.get(k, 0, m2 - 1) + ti2);
					double cr3 = SIN_60 * (in.get(k, 2, m2 - 2) - in.get(k, 1, ii - 2));
					double ci3 = SIN_60 * (in.get(k, 2, m2 - 1) + in.get(k, 1, ii - 1));
					double dr2 = cr2 - ci3;
					double dr3 = cr2 + ci3;
					double di2 = ci2 + cr3;
					double di3 = ci2 - cr3;
					out.set(1, k, m2 - 2, wa[ip_1 + m2 - 3] * dr2 - wa[ip_1 + m2 - 2] * di2);
					out.set(1, k, m2 - 1, wa[ip_1 + m2 - 3] * di2 + wa[ip_1 + m2 - 2] * dr2);
					out.set(2, k, m2 - 2, wa[ip_2 + m2 - 3] * dr3 - wa[ip_2 + m2 - 2] * di3);
					out.set(2, k, m2 - 1, wa[ip_2 + m2 - 3] * di3 + wa[ip_2 + m2 - 2] * dr3);
				}
			}
		} else {
			for (int m2 = 3; m2 <= i; m2 += 2) {
				for (int k = 0; k < l; k++) {
					int ii = i4 - m2;
					double tr2 = in.get(k, 2, m2 - 2) + in.get(k, 1, ii - 2);
					double cr2 = in.get(k, 0, m2 - 2) + -0.5 * tr2;
					out.set(0, k, m2 - 2, in.get(k, 0, m2 - 2) + tr2);
					double ti2 = in.get(k, 2, m2 - 1) - in.get(k, 1, ii - 1);
					double ci2 = in.get(k, 0, m2 - 1) + -0.5 * ti2;
					out.set(0, k, m2 - 1, in.get(k, 0, m2 - 1) + ti2);
					double cr3 = SIN_60 * (in.get(k, 2, m2 - 2) - in.get(k, 1, ii - 2));
					double ci3 = SIN_60 * (in.get(k, 2, m2 - 1) + in.get(k, 1, ii - 1));
					double dr2 = cr2 - ci3;
					double dr3 = cr2 + ci3;
					double di2 = ci2 + cr3;
					double di3 = ci2 - cr3;
					out.set(1, k, m2 - 2, wa[ip_1 + m2 - 3] * dr2 - wa[ip_1 + m2 - 2] * di2);
					out.set(1, k, m2 - 1, wa[ip_1 + m2 - 3] * di2 + wa[ip_1 + m2 - 2] * dr2);
					out.set(2, k, m2 - 2, wa[ip_2 + m2 - 3] * dr3 - wa[ip_2 + m2 - 2] * di3);
					out.set(2, k, m2 - 1, wa[ip_2 + m2 - 3] * di3 + wa[ip_2 + m2 - 2] * dr3);
				}
			}
		}
	}

	// radix 4 backward
	private void radix4Backward(int i, int l, double[] dataIn, double[] dataOut,
			int ip_1, int ip_2, int ip_3) {
		StridedView3 in=new StridedView3(dataIn, i, 4);
		StridedView3 out=new StridedView3(dataOut, i, l);
		// For column 0, tr1 and tr2 combine the first and last packed slots, and tr3 and tr4 are
		// the doubled middle slots. Four ones in the first slot, {4,0,0,0}, give {4,4,4,4}.
		for (int k = 0; k < l; k++) {
			double tr1 = in.get(k, 0, 0) - in.get(k, 3, i - 1);
			double tr2 = in.get(k, 0, 0) + in.get(k, 3, i - 1);
			double tr3 = in.get(k, 1, i - 1) + in.get(k, 1, i - 1);
			double tr4 = in.get(k, 2, 0) + in.get(k, 2, 0);
			out.set(0, k, 0, tr2 + tr3);
			out.set(1, k, 0, tr1 - tr4);
			out.set(2, k, 0, tr2 - tr3);
			out.set(3, k, 0, tr1 + tr4);
		}
		if (i == 1)
			return;
		int i4 = i + 2;
		if ((i - 1) / 2 >= l) {
			for (int k = 0; k < l; k++) {
				for (int m2 = 3; m2 <= i; m2 += 2) {
					int ii = i4 - m2;
					double ti1 = in.get(k, 0, m2 - 1) + in.get(k, 3, ii - 1);
					double ti2 = in.get(k, 0, m2 - 1) - in.get(k, 3, ii - 1);
					double ti3 = in.get(k, 2, m2 - 1) - in.get(k, 1, ii - 1);
					double tr4 = in.get(k, 2, m2 - 1) + in.get(k, 1, ii - 1);
					double tr1 = in.get(k, 0, m2 - 2) - in.get(k, 3, ii - 2);
					double tr2 = in.get(k, 0, m2 - 2) + in.get(k, 3, ii - 2);
					double ti4 = in.get(k, 2, m2 - 2) - in.get(k, 1, ii - 2);
					double tr3 = in.get(k, 2, m2 - 2) + in.get(k, 1, ii - 2);
					out.set(0, k, m2 - 2, tr2 + tr3);
					double cr3 = tr2 - tr3;
					out.set(0, k, m2 - 1, ti2 + ti3);
					double ci3 = ti2 - ti3;
					double cr2 = tr1 - tr4;
					double cr4 = tr1 + tr4;
					double ci2 = ti1 + ti4;
					double ci4 = ti1 - ti4;
					out.set(1, k, m2 - 2, wa[ip_1 + m2 - 3] * cr2 - wa[ip_1 + m2 - 2] * ci2);
					out.set(1, k, m2 - 1, wa[ip_1 + m2 - 3] * ci2 + wa[ip_1 + m2 - 2] * cr2);
					out.set(2, k, m2 - 2, wa[ip_2 + m2 - 3] * cr3 - wa[ip_2 + m2 - 2] * ci3);
					out.set(2, k, m2 - 1, wa[ip_2 + m2 - 3] * ci3 + wa[ip_2 + m2 - 2] * cr3);
					out.set(3, k, m2 - 2, wa[ip_3 + m2 - 3] * cr4 - wa[ip_3 + m2 - 2] * ci4);
					out.set(3, k, m2 - 1, wa[ip_3 + m2 - 3] * ci4 + wa[ip_3 + m2 - 2] * cr4);
				}
			}
		} else {
			for (int m2 = 3; m2 <= i; m2 += 2) {
				for (int k = 0; k < l; k++) {
					int ii = i4 - m2;
					double ti1 = in.get(k, 0, m2 - 1) + in.get(k, 3, ii - 1);
					double ti2 = in.get(k, 0, m2 - 1) - in.get(k, 3, ii - 1);
					double ti3 = in.get(k, 2, m2 - 1) - in.get(k, 1, ii - 1);
					double tr4 = in.get(k, 2, m2 - 1) + in.get(k, 1, ii - 1);
					double tr1 = in.get(k, 0, m2 - 2) - in.get(k, 3, ii - 2);
					double tr2 = in.get(k, 0, m2 - 2) + in.get(k, 3, ii - 2);
					double ti4 = in.get(k, 2, m2 - 2) - in.get(k, 1, ii - 2);
					double tr3 = in.get(k, 2, m2 - 2) + in.get(k, 1, ii - 2);
					out.set(0, k, m2 - 2, tr2 + tr3);
					double cr3 = tr2 - tr3;
					out.set(0, k, m2 - 1, ti2 + ti3);
					double ci3 = ti2 - ti3;
					double cr2 = tr1 - tr4;
					double cr4 = tr1 + tr4;
					double ci2 = ti1 + ti4;
					double ci4 = ti1 - ti4;
					out.set(1, k, m2 - 2, wa[ip_1 + m2 - 3] * cr2 - wa[ip_1 + m2 - 2] * ci2);
					out.set(1, k, m2 - 1, wa[ip_1 + m2 - 3] * ci2 + wa[ip_1 + m2 - 2] * cr2);
					out.set(2, k, m2 - 2, wa[ip_2 + m2 - 3] * cr3 - wa[ip_2 + m2 - 2] * ci3);
					out.set(2, k, m2 - 1, wa[ip_2 + m2 - 3] * ci3 + wa[ip_2 + m2 - 2] * cr3);
					out.set(3, k, m2 - 2, wa[ip_3 + m2 - 3] * cr4 - wa[ip_3 + m2 - 2] * ci4);
					out.set(3, k, m2 - 1, wa[ip_3 + m2 - 3] * ci4 + wa[ip_3 + m2 - 2] * cr4);
				}
			}
		}
		// For even i, column i-1 is rebuilt with the fixed factor SQRT_2 instead of a twiddle
		// pair, mirroring the forward stage.
		if (i %2==1) return;
		for (int k = 0; k < l; k++) {
			double ti1 = in.get(k, 1, 0) + in.get(k, 3, 0);
			double ti2 = in.get(k, 3, 0) - in.get(k, 1, 0);
			double tr1 = in.get(k, 0, i - 1) - in.get(k, 2, i - 1);
			double tr2 = in.get(k, 0, i - 1) + in.get(k, 2, i - 1);
			out.set(0, k, i - 1, tr2 + tr2);
			out.set(1, k, i - 1, SQRT_2 * (tr1 - ti1));
			out.set(2, k, i - 1, ti2 + ti2);
			out.set(3, k, i - 1, -SQRT_2 * (tr1 + ti1));
		}
	}

	// radix 5 backward
	private void radix5Backward(int i, int l, double[] dataIn, double[] dataOut,
			int ip_1, int ip_2, int ip_3, int ip_4) {
		StridedView3 in=new StridedView3(dataIn, i, 5);
		StridedView3 out=new StridedView3(dataOut, i, l);
		// Column 0 uses doubled packed values and the same fixed fifth-root coefficients as
		// radix5Forward, producing the five real outputs.
		for (int k = 0; k < l; k++) {
			double ti5 = in.get(k, 2, 0) + in.get(k, 2, 0);
			double ti4 = in.get(k, 4, 0) + in.get(k, 4, 0);
			double tr2 = in.get(k, 1, i - 1) + in.get(k, 1, i - 1);
			double tr3 = in.get(k, 3, i - 1) + in.get(k, 3, i - 1);
			out.set(0, k, 0, in.get(k, 0, 0) + tr2 + tr3);
			double cr2 = in.get(k, 0, 0) + SIN_18 * tr2 + NEG_COS_36 * tr3;
			double cr3 = in.get(k, 0, 0) + NEG_COS_36 * tr2 + SIN_18 * tr3;
			double ci5 = COS_18 * ti5 + SIN_36 * ti4;
			double ci4 = SIN_36 * ti5 - COS_18 * ti4;
			out.set(1, k, 0, cr2 - ci5);
			out.set(2, k, 0, cr3 - ci4);
			out.set(3, k, 0, cr3 + ci4);
			out.set(4, k, 0, cr2 + ci5);
		}
		if (i == 1)
			return;
		int i4 = i + 2;
		if ((i - 1) / 2 >= l) {
			for (int k = 0; k < l; k++) {
				for (int m2 = 3; m2 <= i; m2 += 2) {
					int ii = i4 - m2;
					double ti5 = in.get(k, 2, m2 - 1) + in.get(k, 1, ii - 1);
					double ti2 = in.get(k, 2, m2 - 1) - in.get(k, 1, ii - 1);
					double ti4 = in.get(k, 4, m2 - 1) + in.get(k, 3, ii - 1);
					double ti3 = in.get(k, 4, m2 - 1) - in.get(k, 3, ii - 1);
					double tr5 = in.get(k, 2, m2 - 2) - in.get(k, 1, ii - 2);
					double tr2 = in.get(k, 2, m2 - 2) + in.get(k, 1, ii - 2);
					double tr4 = in.get(k, 4, m2 - 2) - in.get(k, 3, ii - 2);
					double tr3 = in.get(k, 4, m2 - 2) + in.get(k, 3, ii - 2);
					out.set(0, k, m2 - 2, in.get(k, 0, m2 - 2) + tr2 + tr3);
					out.set(0, k, m2 - 1, in.get(k, 0, m2 - 1) + ti2 + ti3);
					double cr2 = in.get(k, 0, m2 - 2) + SIN_18 * tr2 + NEG_COS_36 * tr3;
					double ci2 = in.get(k, 0, m2 - 1) + SIN_18 * ti2 + NEG_COS_36 * ti3;
					double cr3 = in.get(k, 0, m2 - 2) + NEG_COS_36 * tr2 + SIN_18 * tr3;
					double ci3 = in.get(k, 0, m2 - 1) + NEG_COS_36 * ti2 + SIN_18 * ti3;
					double cr5 = COS_18 * tr5 + SIN_36 * tr4;
					double ci5 = COS_18 * ti5 + SIN_36 * ti4;
					double cr4 = SIN_36 * tr5 - COS_18 * tr4;
					double ci4 = SIN_36 * ti5 - COS_18 * ti4;
					// Sums and differences of the real and imaginary parts form the branch values
					// dr2..dr5 and di2..di5, which are then rotated by the twiddle blocks at
					// ip_1..ip_4.
					double dr3 = cr3 - ci4;
					double dr4 = cr3 + ci4;
					double di3 = ci3 + cr4;
					double di4 = ci3 - cr4;
					double dr5 = cr2 + ci5;
					double dr2 = cr2 - ci5;
					double di5 = ci2 - cr5;
					double di2 = ci2 + cr5;
					out.set(1, k, m2 - 2, wa[ip_1 + m2 - 3] * dr2 - wa[ip_1 + m2 - 2] * di2);
					out.set(1, k, m2 - 1, wa[ip_1 + m2 - 3] * di2 + wa[ip_1 + m2 - 2] * dr2);
					out.set(2, k, m2 - 2, wa[ip_2 + m2 - 3] * dr3 - wa[ip_2 + m2 - 2] * di3);
					out.set(2, k, m2 - 1, wa[ip_2 + m2 - 3] * di3 + wa[ip_2 + m2 - 2] * dr3);
					out.set(3, k, m2 - 2, wa[ip_3 + m2 - 3] * dr4 - wa[ip_3 + m2 - 2] * di4);
					out.set(3, k, m2 - 1, wa[ip_3 + m2 - 3] * di4 + wa[ip_3 + m2 - 2] * dr4);
					out.set(4, k, m2 - 2, wa[ip_4 + m2 - 3] * dr5 - wa[ip_4 + m2 - 2] * di5);
					out.set(4, k, m2 - 1, wa[ip_4 + m2 - 3] * di5 + wa[ip_4 + m2 - 2] * dr5);
				}
			}
		} else {
			for (int m2 = 3; m2 <= i; m2 += 2) {
				for (int k = 0; k < l; k++) {
					int ii = i4 - m2;
					double ti5 = in.get(k, 2, m2 - 1) + in.get(k, 1, ii - 1);
					double ti2 = in.get(k, 2, m2 - 1) - in.get(k, 1, ii - 1);
					double ti4 = in.get(k, 4, m2 - 1) + in.get(k, 3, ii - 1);
					double ti3 = in.get(k, 4, m2 - 1) - in.get(k, 3, ii - 1);
					double tr5 = in.get(k, 2, m2 - 2) - in.get(k, 1, ii - 2);
					double tr2 = in.get(k, 2, m2 - 2) + in.get(k, 1, ii - 2);
					double tr4 = in.get(k, 4, m2 - 2) - in.get(k, 3, ii - 2);
					double tr3 = in.get(k, 4, m2 - 2) + in.get(k, 3, ii - 2);
					out.set(0, k, m2 - 2, in.get(k, 0, m2 - 2) + tr2 + tr3);
					out.set(0, k, m2 - 1, in.get(k, 0, m2 - 1) + ti2 + ti3);
					double cr2 = in.get(k, 0, m2 - 2) + SIN_18 * tr2 + NEG_COS_36 * tr3;
					double ci2 = in.get(k, 0, m2 - 1) + SIN_18 * ti2 + NEG_COS_36 * ti3;
					double cr3 = in.get(k, 0, m2 - 2) + NEG_COS_36 * tr2 + SIN_18 * tr3;
					double ci3 = in.get(k, 0, m2 - 1) + NEG_COS_36 * ti2 + SIN_18 * ti3;
					double cr5 = COS_18 * tr5 + SIN_36 * tr4;
					double ci5 = COS_18 * ti5 + SIN_36 * ti4;
					double cr4 = SIN_36 * tr5 - COS_18 * tr4;
					double ci4 = SIN_36 * ti5 - COS_18 * ti4;
					double dr3 = cr3 - ci4;
					double dr4 = cr3 + ci4;
					double di3 = ci3 + cr4;
					double di4 = ci3 - cr4;
					double dr5 = cr2 + ci5;
					double dr2 = cr2 - ci5;
					double di5 = ci2 - cr5;
					double di2 = ci2 + cr5;
					out.set(1, k, m2 - 2, wa[ip_1 + m2 - 3] * dr2 - wa[ip_1 + m2 - 2] * di2);
					out.set(1, k, m2 - 1, wa[ip_1 + m2 - 3] * di2 + wa[ip_1 + m2 - 2] * dr2);
					out.set(2, k, m2 - 2, wa[ip_2 + m2 - 3] * dr3 - wa[ip_2 + m2 - 2] * di3);
					out.set(2, k, m2 - 1, wa[ip_2 + m2 - 3] * di3 + wa[ip_2 + m2 - 2] * dr3);
					out.set(3, k, m2 - 2, wa[ip_3 + m2 - 3] * dr4 - wa[ip_3 + m2 - 2] * di4);
					out.set(3, k, m2 - 1, wa[ip_3 + m2 - 3] * di4 + wa[ip_3 + m2 - 2] * dr4);
					out.set(4, k, m2 - 2, wa[ip_4 + m2 - 3] * dr5 - wa[ip_4 + m2 - 2] * di5);
					out.set(4, k, m2 - 1, wa[ip_4 + m2 - 3] * di5 + wa[ip_4 + m2 - 2] * dr5);
				}
			}
		}
	}

	// generic radix backward
	private void radixNBackward(int i, int ifact, int l, int _wtidx,
			double[] ainb, double[] ab, double[] bb, double[] cinc,
			double[] cc, int twidx) {
		double[] ct = new double[256];
		double[] wti = new double[256];
		double[] ch_ti = new double[256];
		double[] wr = new double[256];
		double[] wt = new double[256];
		double[] ch_tr = new double[256];
		StridedView3 in=new StridedView3(ainb, i, ifact);
		StridedView3 out=new StridedView3(ab, i, l);
		StridedView1 wtidx=new StridedView1(bb, _wtidx);
		StridedView3 temp1=new StridedView3(cinc, i, l);
		StridedView1 wtidx1=new StridedView1(cc, _wtidx);
		double tau = 2.0 * Math.PI / ifact;
		double tc = Math.cos(tau);
		double ts = Math.sin(tau);
		int vi = i + 2;
		int vj = (i - 1) / 2;
		int vk = ifact + 2;
		int vl = (ifact + 1) / 2;
		// Branch 0 is copied from the packed input into the work array; the nesting choice does
		// not change the values.
		if (i >= l) {
			for (int k = 0; k < l; k++) {
				for (int m = 1; m <= i; m++) {
					temp1.set(0, k, m - 1, in.get(k, 0, m - 1));
				}
			}
		} else {
			for (int m = 1; m <= i; m++) {
				for (int k = 0; k < l; k++) {
					temp1.set(0, k, m - 1, in.get(k, 0, m - 1));
				}
			}
		}
		// Column 0 of each mirrored pair is unpacked from the last column of slot 2j-3 and from
		// column 0 of slot 2j-2, doubled because only one copy is stored.
		for (int j = 2; j <= vl; j++) {
			int jc = vk - j;
			int j2 = j + j;
			for (int k = 0; k < l; k++) {
				temp1.set(j - 1, k, 0, in.get(k, j2 - 3, i - 1) + in.get(k, j2 - 3, i - 1));
				temp1.set(jc - 1, k, 0, in.get(k, j2 - 2, 0) + in.get(k, j2 - 2, 0));
			}
		}
		// The remaining columns are unpacked as sums and differences of column m in slot 2j-2 and
		// the mirrored column ic in slot 2j-3.
		if (i != 1) {
			if (vj >= l) {
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					for (int k = 0; k < l; k++) {
						for (int m = 3; m <= i; m += 2) {
							int ic = vi - m;
							temp1.set(j - 1, k, m - 2, in.get(k, j * 2 - 2, m - 2) + in.get(k, j * 2 - 3, ic - 2));
							temp1.set(jc - 1, k, m - 2, in.get(k, j * 2 - 2, m - 2) - in.get(k, j * 2 - 3, ic - 2));
							temp1.set(j - 1, k, m - 1, in.get(k, j * 2 - 2, m - 1) - in.get(k, j * 2 - 3, ic - 1));
							temp1.set(jc - 1, k, m - 1, in.get(k, j * 2 - 2, m - 1) + in.get(k, j * 2 - 3, ic - 1));
						}
					}
				}
			} else {
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					for (int m = 3; m <= i; m += 2) {
						int ic = vi - m;
						for (int k = 0; k < l; k++) {
							temp1.set(j - 1, k, m - 2, in.get(k, j * 2 - 2, m - 2) + in.get(k, j * 2 - 3, ic - 2));
							temp1.set(jc - 1, k, m - 2, in.get(k, j * 2 - 2, m - 2) - in.get(k, j * 2 - 3, ic - 2));
							temp1.set(j - 1, k, m - 1, in.get(k, j * 2 - 2, m - 1) - in.get(k, j * 2 - 3, ic - 1));
							temp1.set(jc - 1, k, m - 1, in.get(k, j * 2 - 2, m - 1) + in.get(k, j * 2 - 3, ic - 1));
						}
					}
				}
			}
		}
		double ar1 = 1.0;
		double ai1 = 0.0;
		// The same rotation-weighted sums as in radixNForward, but reading the work array and
		// writing the first array. When the flattened row length _wtidx is 1, the 256-wide block
		// form below is used.
		if (_wtidx != 1) {
			for (int j = 2; j <= vl; j++) {
				int jc = vk - j;
				double arTmp = tc * ar1 - ts * ai1;
				ai1 = tc * ai1 + ts * ar1;
				ar1 = arTmp;
				for (int ik = 1; ik <= _wtidx; ik++) {
					wtidx.set(j - 1, ik - 1, wtidx1.get(0, ik - 1) + ar1 * wtidx1.get(1, ik - 1));
					wtidx.set(jc - 1, ik - 1, ai1 * wtidx1.get(ifact - 1, ik - 1));
				}
				double dc2 = ar1;
				double ds2 = ai1;
				double ar2 = ar1;
				double ai2 = ai1;
				for (int m = 3; m <= vl; m++) {
					int mc = vk - m;
					double ar2Tmp = dc2 * ar2 - ds2 * ai2;
					ai2 = dc2 * ai2 + ds2 * ar2;
					ar2 = ar2Tmp;
					for (int ik = 1; ik <= _wtidx; ik++) {
						wtidx.add(j - 1, ik - 1, ar2 * wtidx1.get(m - 1, ik - 1));
						wtidx.add(jc - 1, ik - 1, ai2 * wtidx1.get(mc - 1, ik - 1));
					}
				}
			}
			for (int j = 2; j <= vl; j++) {
				for (int ik = 1; ik <= _wtidx; ik++) {
					wtidx1.add(0, ik - 1, wtidx1.get(j - 1, ik - 1));
				}
			}
		} else {
			// process the rotations in blocks of 256
			for (int start = 0; start <= vl - 2; start += 256) {
				int count = Math.min(vl - 1 - start, 256);
				for (int w = 0; w < count; w++) {
					double arTmp = tc * ar1 - ts * ai1;
					ai1 = tc * ai1 + ts * ar1;
					ar1 = arTmp;
					wt[w] = ar1;
					ch_ti[w] = ar1;
					wti[w] = ar1;
					wr[w] = ai1;
					ch_tr[w] = ai1;
					ct[w] = ai1;
				}
				// Zero-based indexing here: vk-start-w-3 is the mirror of branch start+w+1.
				for (int w = 0; w < count; w++) {
					wtidx.set(start + w + 1, 0, wtidx1.get(0, 0) + wt[w] * wtidx1.get(1, 0));
					wtidx.set(vk - start - w - 3, 0, ch_tr[w] * wtidx1.get(ifact - 1, 0));
				}
				for (int j = 1; j <= vl - 2; j++) {
					for (int w = 0; w < count; w++) {
						double prod = wr[w] * wti[w];
						wti[w] = ch_ti[w] * wti[w] - wr[w] * ct[w];
						wtidx.add(start + w + 1, 0, wti[w] * wtidx1.get(j + 1, 0));
						ct[w] = ch_ti[w] * ct[w] + prod;
						wtidx.add(vk - start - w - 3, 0, ct[w] * wtidx1.get(vk - (j - 1) - 4, 0));
					}
				}
			}
			for (int j = 2; j <= vl; j++) {
				wtidx1.add(0, 0, wtidx1.get(j - 1, 0));
			}
		}
		// The pair sums are split back into separate branches: the real part uses a difference and
		// the imaginary part a sum, each crossing real and imaginary parts in the columns after
		// column 0.
		for (int j = 2; j <= vl; j++) {
			int jc = vk - j;
			for (int k = 0; k < l; k++) {
				temp1.set(j - 1, k, 0, out.get(j - 1, k, 0) - out.get(jc - 1, k, 0));
				temp1.set(jc - 1, k, 0, out.get(j - 1, k, 0) + out.get(jc - 1, k, 0));
			}
		}
		if (i != 1) {
			if (vj >= l) {
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					for (int k = 0; k < l; k++) {
						for (int m = 3; m <= i; m += 2) {
							temp1.set(j - 1, k, m - 2, out.get(j - 1, k, m - 2) - out.get(jc - 1, k, m - 1));
							temp1.set(jc - 1, k, m - 2, out.get(j - 1, k, m - 2) + out.get(jc - 1, k, m - 1));
							temp1.set(j - 1, k, m - 1, out.get(j - 1, k, m - 1) + out.get(jc - 1, k, m - 2));
							temp1.set(jc - 1, k, m - 1, out.get(j - 1, k, m - 1) - out.get(jc - 1, k, m - 2));
						}
					}
				}
			} else {
				for (int j = 2; j <= vl; j++) {
					int jc = vk - j;
					for (int m = 3; m <= i; m += 2) {
						for (int k = 0; k < l; k++) {
							temp1.set(j - 1, k, m - 2, out.get(j - 1, k, m - 2) - out.get(jc - 1, k, m - 1));
							temp1.set(jc - 1, k, m - 2, out.get(j - 1, k, m - 2) + out.get(jc - 1, k, m - 1));
							temp1.set(j - 1, k, m - 1, out.get(j - 1, k, m - 1) + out.get(jc - 1, k, m - 2));
							temp1.set(jc - 1, k, m - 1, out.get(j - 1, k, m - 1) - out.get(jc - 1, k, m - 2));
						}
					}
				}
			}
			// With stride above 1, branch 0 and column 0 are moved back to the first array, then
			// every other column is rotated by its twiddle block. The result therefore ends in the
			// first array, which is why backward keeps its flag.
			wtidx.set(0, 0, wtidx1.get(0, 0));
			if (_wtidx != 1) {
				for (int ik = 2; ik <= _wtidx; ik++) {
					wtidx.set(0, ik - 1, wtidx1.get(0, ik - 1));
				}
			}
			for (int j = 2; j <= ifact; j++) {
				for (int k = 0; k < l; k++) {
					out.set(j - 1, k, 0, temp1.get(j - 1, k, 0));
				}
			}
			// apply the twiddle factors
			if (vj < l) {
				// As in the forward routine, branch j reads the block starting at twidx+i*(j-1),
				// but multiplies by cosine plus i sine.
				int offset = -i;
				for (int j = 1; j <= ifact - 1; j++) {
					for (int m = 1; m <= (i - 1) / 2; m++) {
						for (int k = 0; k < l; k++) {
							out.set(j, k, m * 2 - 1,
									wa[twidx + offset + i * j + (m - 1) * 2] * temp1.get(j, k, m * 2 - 1)
									- wa[twidx + offset + i * j + m * 2 - 1] * temp1.get(j, k, (m - 1) * 2 + 2));
							out.set(j, k, (m - 1) * 2 + 2,
									wa[twidx + offset + i * j + (m - 1) * 2] * temp1.get(j, k, (m - 1) * 2 + 2)
									+ wa[twidx + offset + i * j + m * 2 - 1] * temp1.get(j, k, m * 2 - 1));
						}
					}
				}
			} else {
				int offset = -i;
				for (int j = 1; j <= ifact - 1; j++) {
					for (int k = 0; k < l; k++) {
						for (int m = 1; m <= (i - 1) / 2; m++) {
							out.set(j, k, m * 2 - 1,
									wa[twidx + offset + i * j + m * 2 - 2] * temp1.get(j, k, m * 2 - 1)
									- wa[twidx + offset + i * j + m * 2 - 1] * temp1.get(j, k, m * 2));
							out.set(j, k, m * 2,
									wa[twidx + offset + i * j + m * 2 - 2] * temp1.get(j, k, m * 2)
									+ wa[twidx + offset + i * j + m * 2 - 1] * temp1.get(j, k, m * 2 - 1));
						}
					}
				}
			}
		}
	}

	/**
	 * Demonstrates a forward transform of 101 samples of a sine. 101 is tried against 4, 2, 3, 5
	 * and then odd divisors until 101 itself divides, so the whole transform is one general-radix
	 * stage with stride 1.
	 */
	public static void main(String[] args) {
		// transform a sampled sine wave
		int ns = 101;
		double[] ain = new double[ns];
		double pi2 = 62.83185307179586 / ns;
		double sum = 0.0;
		for (int k1 = 0; k1 < ns; k1++) {
			ain[k1] = Math.sin(pi2 * k1);
			sum += ain[k1];
		}
		// The coefficients come back in a new array of the same length; the sampled series is left
		// unchanged.
		double[] aout = new FFT_TC(ain.length).forward(ain);
		System.out.print("Number or FFT results=  " + aout.length
				+ " Number of input points= " + ain.length);
		for (int k1 = 0; k1 < aout.length; k1++) {
			// Only coefficients whose magnitude exceeds Constants.DIFF are printed, with their
			// index, so rounding noise in the other positions is suppressed.
			if (Math.abs(aout[k1]) > Constants.DIFF)
				System.out.print(" Number= " + k1 + " result= " + aout[k1]);
		}
	}
}
