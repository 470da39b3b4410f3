package lordano.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Static helpers only. The merge sorts expect src and dest to hold the same elements in the range
 * being sorted.
 */
public class Sorter
{
	/**
	 * Blocks instantiation; every member is static.
	 */
	private Sorter () {}
	
	//---------------------------------------------------------------------------------
//	 static constants representing the sort-option radio buttons: so these mean:
	//0 = Sort By Timestamp, 1 = Sort by File Name, 2 = Sort by (Sequence) Number in Filename, 3 = no sorting
	public final static int TIME = 0;
	public final static int NAME = 1;
	public final static int SEQUENCE_NUMBER = 2;
	public final static int DEFAULT = 3; 
	/**
	 * Entry n labels the option whose constant is n, so the order here must match TIME, NAME,
	 * SEQUENCE_NUMBER and DEFAULT.
	 */
	public final static String [] sortOptions = {"File Timestamp", "File Name", "Sequence Number in Name", "No Sorting"};
	
	
	/**
	 * Sorts the points in the given range by wavelength
	 * @param wavelengths
	 * @param start
	 * @param end
	 */
	public static void sort ( ElliPt[] wavelengths,  int start, int end)
	{
		// start == end is allowed and sorts nothing; the range is [start, end).
		checkRange(wavelengths.length, start, end);
		// The merge sort swaps roles between the two arrays at each level, so the scratch copy
		// must start with the same contents. The whole array is copied even when the range is
		// small.
		ElliPt[] orig = wavelengths.clone();
		mergeSortByWavelength(orig, wavelengths, start, end);
	}
	
	/**
	 * Sorts the points in the given range by angle
	 * @param wavelengths
	 * @param start
	 * @param end
	 */
	public static void sortByAngle ( ElliPt[] wavelengths,  int start, int end)
	{
		checkRange(wavelengths.length, start, end);
		// Scratch copy with the same contents, for the same reason as in sort.
		ElliPt[] orig = wavelengths.clone();
		mergeSortByAngle(orig, wavelengths, start, end);	
	}

	/**
	 * Sorts the wavelengths in the given range
	 * @param wavelengths
	 * @param start
	 * @param end
	 */
	public static void sort ( Wavelength[] wavelengths,  int start, int end)
	{
		checkRange(wavelengths.length, start, end);
		// Scratch copy with the same contents, for the same reason as in sort.
		Wavelength [] orig = wavelengths.clone();
		mergeSortWavelengths(orig, wavelengths, start, end);
	}

	//starts out with non-sorted in dest
	private static void mergeSortByAngle(ElliPt[] src,
			ElliPt[] dest, int low, int high) {
    // Leaves [low, high) of dest ordered by getAngle(). Entries outside the range are never
    // touched.
    int length = high - low;

    /*
     * Insertion sort on smallest arrays
     */
    if (length < 7) {
        // Below 7 elements the recursion stops and dest is sorted in place by adjacent swaps.
        for (int i=low; i<high; i++)
            for (int j=i; j>low && !dest[j-1].getAngle().lessThan(dest[j].getAngle()); j--)
                swap(dest, j, j-1);
        return;
    }

    /*
     * Recursively sort halves of dest into src
     */
    int destLow  = low;
    int destHigh = high;
    // For example low=3, high=17 gives mid=10, so the halves are [3,10) and [10,17).
    int mid = (low + high)/2;
    // The roles flip here: each half ends up sorted in src, ready to merge back into dest.
    mergeSortByAngle(dest, src, low, mid);
    mergeSortByAngle(dest, src, mid, high);

    /*
     * If list is already sorted, just copy from src to dest.  This is an
     * optimization that results in faster sorts for nearly ordered lists.
     */
    if (src[mid-1].getAngle().lessThanEqual(src[mid].getAngle())) {
        // The last element of the lower half is not above the first of the upper half, so the
        // whole range is already in order.
        System.arraycopy(src, low, dest, destLow, length);
        return;
   }

    /*
     * Merge sorted halves (now in src) into dest
     */
    for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
        // Once q reaches high the upper half is used up. On ties the lower half wins, so equal
        // angles keep their relative order in the merge.
        if (q >= high || p < mid && (src[p].getAngle().lessThanEqual(src[q].getAngle())))
            dest[i] = src[p++];
        else
            dest[i] = src[q++];
    }
}

	
	
	/****************************************
	 * 
	 * MERGE SORT ROUTINES
	 */

	
	private static void mergeSortByWavelength (ElliPt[] src,
			ElliPt[] dest, int low, int high)
	{
		// Same scheme as mergeSortByAngle, keyed on getWavelength(). dest holds the result in
		// [low, high).
		int length = high - low;

		/*
		 * Insertion sort on smallest arrays
		 */
		if (length < 7)
		{
			for (int i = low; i < high; i++)
			{
				for (int j = i; j > low && !dest[j - 1].getWavelength().lessThan(dest[j].getWavelength()); j--)
				{
					swap(dest, j, j - 1);
				}
			}
			return;
		}

		/*
		 * Recursively sort halves of dest into src
		 */
		int mid = (low + high) / 2;
		// The halves land sorted in src, which is why the merge below reads from src.
		mergeSortByWavelength(dest, src, low, mid);
		mergeSortByWavelength(dest, src, mid, high);

		/*
		 * If list is already sorted, just copy from src to dest. This is an
		 * optimization that results in faster sorts for nearly ordered lists.
		 */
		if (src[mid - 1].getWavelength().lessThanEqual(src[mid].getWavelength()))
		{
			System.arraycopy(src, low, dest, low, length);
			return;
		}

		/*
		 * Merge sorted halves (now in src) into dest
		 */
		for (int i = low, p = low, q = mid; i < high; i++)
		{
			// Ties take from the lower half first.
			if (q >= high || p < mid
					&& src[p].getWavelength().lessThanEqual(src[q].getWavelength()))
			{
				dest[i] = src[p++];
			} else
			{
				dest[i] = src[q++];
			}
		}
		
	}

	private static void mergeSortWavelengths (Wavelength[] src, Wavelength[] dest,
			int low, int high)
	{
		// Same scheme again, comparing the Wavelength objects directly with lessThan and
		// lessThanEqual.
		int length = high - low;

		/*
		 * Insertion sort on smallest arrays
		 */
		if (length < 7)
		{
			for (int i = low; i < high; i++)
			{
				for (int j = i; j > low && !dest[j - 1].lessThan(dest[j]); j--)
				{
					swap(dest, j, j - 1);
				}
			}
			return;
		}

		/*
		 * Recursively sort halves of dest into src
		 */
		int mid = (low + high) / 2;
		mergeSortWavelengths(dest, src, low, mid);
		mergeSortWavelengths(dest, src, mid, high);

		/*
		 * If list is already sorted, just copy from src to dest. This is an
		 * optimization that results in faster sorts for nearly ordered lists.
		 */
		if (src[mid - 1].lessThanEqual(src[mid]))
		{
			System.arraycopy(src, low, dest, low, length);
			return;
		}

		/*
		 * Merge sorted halves (now in src) into dest
		 */
		for (int i = low, p = low, q = mid; i < high; i++)
		{
			// Ties take from the lower half first.
			if (q >= high || p < mid
					&& src[p].lessThanEqual(src[q]))
			{
				dest[i] = src[p++];
			} else
			{
				dest[i] = src[q++];
			}
		}
	}

	/**
	 * Checks that <tt>fromIndex</tt> and <tt>toIndex</tt> are in the range and throws an
	 * exception if they aren't.
	 */
	private static void checkRange(int length, int fromIndex, int toIndex)
	{
		// An empty range (fromIndex == toIndex) passes; only a reversed range is rejected here.
		if (fromIndex > toIndex)
			throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex
					+ ")");
		if (fromIndex < 0)
			throw new ArrayIndexOutOfBoundsException(fromIndex);
		if (toIndex > length)
			throw new ArrayIndexOutOfBoundsException(toIndex);
	}

	private static void swap (Object[] x, int a, int b)
	{
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	/**
	 * stored must hold at least one entry, since stored[0] and stored[numdata-1] are read before
	 * any loop. On a false return, measured may have been rewritten in place with value 0 set from
	 * a stored entry.
	 */
	public static boolean findWavelengthMatch(Wavelength measured, 
																						  Wavelength[] stored)
	{
		int numdata = stored.length;
		boolean value = false;
		//outside the range-- return false (no match) and clamp measured to the nearest end
		if(measured.lessThan(stored[0]))
		{
			measured.setValue(0, stored[0].getValue1(0));
			return value;
		}
		if(!measured.lessThanEqual(stored[numdata-1]))
		{
			measured.setValue(0, stored[numdata-1].getValue1(0));
			return value;
		}
		// Returns at the first entry that either equals measured or lies above it.
		for (int i = 0; i < numdata; i++) 
		{
			//return TRUE if (measured == stored[i]).
			if (stored[i].equals(measured))
				return true;

			else if(measured.lessThan(stored[i]))
			{
				measured.setValue(0, stored[i].getValue1(0));
				return value;
			}
		}
		
		return value;
	}
	
	/**
	 * @param type
	 * @return true if type is "Ellipsometry" or "Complete Ellipsometry" or a parameter of any type
	 */
	private static boolean isEllipsometryType (String type)
	{
		boolean value = false;
		// Checked before NR_LBL and the thickness test in mapSpecData, so a type matching here
		// always lands in "0".
		if(type.equals(ElliSpectrum.ELLIPSOMETRY) || type.equals("Complete Ellipsometry") ||
				ElliDerivConstants.parameterOfType(type, -1))
			value = true;
		return value;
	}
	
	/**
	 * @param type
	 * @return true if type equals ELLIPS_T_LBL or is a parameter of type 2
	 */
	private static boolean isThicknessType(String type)
	{
		boolean value = false;
		if(type.equals(ElliDerivConstants.ELLIPS_T_LBL) || 
				ElliDerivConstants.parameterOfType(type, 2) )
		{
			value = true;
		}
		return value;
	}
	
	// ==========================================================================
	// Method: mapSpecData

	/**
	 * Puts the spectra into categories by data type and adds every selected
	 * parameter name not yet in paramList to it.
	 * 
	 * @return a HashMap of spectral data lists keyed by data type "0".."3"
	 */
	public static HashMap mapSpecData(ElliSpectrum[] spec_vec, ArrayList paramList)
	{
		// Holds the list picked for the current spectrum; it is reassigned only when one of the
		// four tests matches.
		ArrayList pslist = null;
		HashMap map = new HashMap();
		int num = spec_vec.length;

		String type = "";

		for (int i = 0; i < num; i++)
		{

			type = spec_vec[i].m_valueType;
			pslist = null;

			// The tests run in priority order and the first match decides the key.
			if (isEllipsometryType(type))
			{
				if (map.containsKey("0"))
				{
					pslist = (ArrayList) map.get("0");
				}
				else 
				{
					pslist = new ArrayList();
					map.put("0", pslist);
				}
			}

			else if (type.equals(ElliDerivConstants.NR_LBL))
			{
				if (map.containsKey("1"))
				{
					pslist = (ArrayList) map.get("1");
				} else
				{
					pslist = new ArrayList();
					map.put("1", pslist);
				}
			}
			else if (isThicknessType(type))
			{
				if (map.containsKey("2"))
				{
					pslist = (ArrayList) map.get("2");
				} else
				{
					pslist = new ArrayList();
					map.put("2", pslist);
				}
			} else if (ElliDerivConstants.parameterOfType(type, 3))
			{
				if (map.containsKey("3"))
				{
					pslist = (ArrayList) map.get("3");
				}
				else
				{
					pslist = new ArrayList();
					map.put("3", pslist);

				}
			}

			// The spectrum is added to the list pslist refers to, if any test matched.
			if (pslist != null)
				pslist.add(spec_vec[i]);
			Vector spec_paramList = spec_vec[i].getSelectParam();
			for (Iterator it = spec_paramList.iterator(); it
					.hasNext();)
			{
				String name = (String) it.next();
				// Names are appended in first-seen order. A name already judged present by
				// containsString is skipped, so paramList gains no repeats from here.
				if (!UtilsLeo.containsString(paramList, name))
				{
					paramList.add(name);
				}
			}
		}
		return map;
	}

	
	/**
	 * Breaks the spectra of spec_vecs out into types and assembles one array per type:
	 * ellipsometry-like types go to angled_plot_vecs (their select params to angled_params),
	 * reflectance and transmission types go to xtab_plot_vecs (their select params to xtab_params).
	 * 
	 * @param angled_plot_vecs
	 * @param xtab_plot_vecs
	 * @param spec_vecs
	 * @param angled_params
	 * @param xtab_params
	 */

	public static void sortPlotVectors(myVector angled_plot_vecs, 
			myVector xtab_plot_vecs, 
			myVector spec_vecs, 
			Vector angled_params, 
			Vector xtab_params)
	{
		// Each element of spec_vecs must be an ElliSpectrum[]; anything else fails the cast below.
		int specNum = spec_vecs.size();
		
		int ellipsometry = 0; 
		int completeEllipsometry = 1; 
		int xy = 2;
		
		int delta = 3; 
		int psi = 4; 
		int x = 5;
		int y = 6;
		
		
		int reflectance = 7; 
		int rp = 8; 
		int rs = 9; 
		
		int transmission = 10; 
		int tp = 11; 
		int ts = 12; 
		
		// Slots 0-12 are indexed by the locals above. A slot stays null until its type is seen,
		// and null slots add nothing to the outputs.
		ArrayList spec_lists[] = new ArrayList[13];
		
		ElliSpectrum[] subVec = null;
		for (int i = 0; i < specNum; i++)
		{
			subVec = (ElliSpectrum[])spec_vecs.elementAt(i);
			int num = subVec.length;
			for (int j = 0; j < num; j++) {
				String type = subVec[j].m_valueType;

				// Types match ignoring case. A type that matches none of the thirteen names is
				// dropped silently.
				if (type.equalsIgnoreCase("ellipsometry"))
				{
					if (spec_lists[ellipsometry] == null)
					{
						spec_lists[ellipsometry] = new ArrayList();
						// Select params are taken once per type, from the first spectrum of that
						// type only. They are appended in order of first appearance.
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[ellipsometry].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Complete ellipsometry"))
				{
					if (spec_lists[completeEllipsometry] == null)
					{
						spec_lists[completeEllipsometry] = new ArrayList();
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[completeEllipsometry].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("XY"))
				{
					if (spec_lists[xy] == null)
					{
						spec_lists[xy] = new ArrayList();
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[xy].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Delta"))
				{
					if (spec_lists[delta] == null)
					{
						spec_lists[delta] = new ArrayList();
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[delta].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Psi"))
				{
					if (spec_lists[psi] == null)
					{
						spec_lists[psi] = new ArrayList();
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[psi].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("X"))
				{
					if (spec_lists[x] == null)
					{
						spec_lists[x] = new ArrayList();
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[x].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Y"))
				{
					if (spec_lists[y] == null)
					{
						spec_lists[y] = new ArrayList();
						angled_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[y].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Reflectance"))
				{
					if (spec_lists[reflectance] == null)
					{
						spec_lists[reflectance] = new ArrayList();
						xtab_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[reflectance].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Rp"))
				{
					if (spec_lists[rp] == null)
					{
						spec_lists[rp] = new ArrayList();
						xtab_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[rp].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Rs"))
				{
					if (spec_lists[rs] == null)
					{
						spec_lists[rs] = new ArrayList();
						xtab_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[rs].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Transmission"))
				{
					if (spec_lists[transmission] == null)
					{
						spec_lists[transmission] = new ArrayList();
						xtab_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[transmission].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Tp"))
				{
					if (spec_lists[tp] == null)
					{
						spec_lists[tp] = new ArrayList();
						xtab_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[tp].add(subVec[j]);
				}
				else if (type.equalsIgnoreCase("Ts"))
				{
					if (spec_lists[ts] == null)
					{
						spec_lists[ts] = new ArrayList();
						xtab_params.addElement(subVec[j].getSelectParam());
					}
					spec_lists[ts].add(subVec[j]);
				}
			}
		}	
		
		//for each non-empty type:
		if (spec_lists[ellipsometry] != null)
		{
			// Arrays are appended in fixed slot order, 0 to 12, not in the order the types were
			// first seen.
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[ellipsometry].size()];
			spec_lists[ellipsometry].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
		if (spec_lists[completeEllipsometry] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[completeEllipsometry].size()];
			spec_lists[completeEllipsometry].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
		if (spec_lists[xy] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[xy].size()];
			spec_lists[xy].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
		if (spec_lists[delta] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[delta].size()];
			spec_lists[delta].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
		if (spec_lists[psi] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[psi].size()];
			spec_lists[psi].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
		
		if (spec_lists[x] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[x].size()];
			spec_lists[x].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
		
		if (spec_lists[y] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[y].size()];
			spec_lists[y].toArray(elliSpectrumArray);
			angled_plot_vecs.addElement(elliSpectrumArray);
		}
				
		if (spec_lists[reflectance] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[reflectance].size()];
			spec_lists[reflectance].toArray(elliSpectrumArray);
			xtab_plot_vecs.addElement(elliSpectrumArray);
		}
		
		if (spec_lists[rp] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[rp].size()];
			spec_lists[rp].toArray(elliSpectrumArray);
			xtab_plot_vecs.addElement(elliSpectrumArray);	
		}
		
		if (spec_lists[rs] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[rs].size()];
			spec_lists[rs].toArray(elliSpectrumArray);
			xtab_plot_vecs.addElement(elliSpectrumArray);
		}
		
		if (spec_lists[transmission] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[transmission].size()];
			spec_lists[transmission].toArray(elliSpectrumArray);
			xtab_plot_vecs.addElement(elliSpectrumArray);
		}
		
		if (spec_lists[tp] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[tp].size()];
			spec_lists[tp].toArray(elliSpectrumArray);
			xtab_plot_vecs.addElement(elliSpectrumArray);	
		}
		
		if (spec_lists[ts] != null)
		{
			ElliSpectrum [] elliSpectrumArray = new ElliSpectrum[spec_lists[ts].size()];
			spec_lists[ts].toArray(elliSpectrumArray);
			xtab_plot_vecs.addElement(elliSpectrumArray);
		}
		
	}
	
	/**
	 * given a file name like Ftigwam333.txt or foo222 234 9734.tab, will return a the *last*
	 * number embedded in the filename.
	 * 
	 * For example: 
	 * 	getNumberInFileName("Ftigwam333.txt") will return 333 (double)
	 * 	getNumberInFileName("foo222 234 9734.tab") will return 9734 (double);
	 * 	getNumberInFileName("foob.tab") will return 0;
	 * 
	 * @param filename
	 * @return the last double value embedded in the filename
	 */
	private static double getNumberInFileName(String filename)
	{
		// Stays 0 when the name has no trailing digits, so "a0.txt" and "b.txt" compare equal.
		double value = 0.0;
		//strip the extension unless the name ends in a digit
		if (filename.indexOf('.') != -1 && !Character.isDigit(filename.charAt(filename.length() - 1)))
		{
			// Only the last extension goes: "foo222 234 9734.tab" becomes "foo222 234 9734",
			// giving 9734. A name like "run.2" keeps its dot and yields 2.
			filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		// A name that is only an extension, such as ".tab", becomes empty here and charAt(-1)
		// throws.
		int i = filename.length() - 1;
		if (Character.isDigit(filename.charAt(i)))
		{
			StringBuffer digits = new StringBuffer();
			//collect the trailing digits in reverse order
			for (; i >= 0 && Character.isDigit(filename.charAt(i)); i--)
			{
				digits.append(filename.charAt(i));
			}
			// Only plain digits are collected, so "x1.5" yields 5, not 1.5.
			if (digits.length() > 0)
			{
				digits.reverse();
				value = UtilsLeo.stringToDouble(digits.toString());
			}
		}
		return value;
	}
	
	/**
	 * Sorts files according to one of the sort options (TIME, NAME, SEQUENCE_NUMBER);
	 * any other option leaves the array as it is.
	 * @param files
	 * @param sortOption
	 */
	public static void sortFiles(File[] files, int sortOption)
	{
		Comparator comparator = null;
		switch (sortOption)
		{
			case TIME:
				comparator = new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						// Gives -1, 0 or 1. An equal timestamp would otherwise report 1 both ways
						// round.
						int result = ((File) o1).lastModified() < ((File) o2).lastModified() ? -1 : 1;
						if (result == 1 && ((File) o1).lastModified() == ((File) o2).lastModified())
						{
							result = 0;
						}
						return result;
					}
				};
				break;
			case NAME:
				comparator = new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						// String.compareTo is case-sensitive and lexicographic, so "f10" sorts
						// before "f9" and "Z" before "a".
						return ((File) o1).getName().compareTo(((File) o2).getName());
					}
				};
				break;
			case SEQUENCE_NUMBER:
				comparator = new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						int result = 0;
						String name1 = ((File) o1).getName();
						String name2 = ((File) o2).getName();
						double num1 = getNumberInFileName(name1);
						double num2 = getNumberInFileName(name2);
						// Equal numbers, including two names with none, compare as 0.
						if (num1 != num2)
						{
							result = num1 < num2 ? -1 : 1;
						}
						return result;
					}
				};
				break;
			default:
				break;
		}
		if (comparator != null)
		{
			// Arrays.sort on objects is stable, so ties keep the incoming order. DEFAULT or an
			// unknown option leaves the array untouched.
			Arrays.sort(files, comparator);
		}
	}
}
