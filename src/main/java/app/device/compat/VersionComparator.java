/*
 * Orders two dotted version strings, returning -1, 0 or 1.
 */
package app.device.compat;

public class VersionComparator {	

	/**
	 * Skips equal leading parts, then compares the first differing part numerically: "1.2.10" vs
	 * "1.2.9" gives 1, while "1.2" vs "1.2.0" gives -1 by part count. A non-numeric differing part
	 * throws NumberFormatException.
	 */
	public static Integer compareVersions(final String oneVersion, final String receivedVersion) {
		String separator = "\\.";
		String[] elements1 = oneVersion.split(separator);
		String[] elements2 = receivedVersion.split(separator);
		int i = 0, result = 0;
		while (i < elements1.length && i < elements2.length && elements1[i].equals(elements2[i])) {
			i++;
		}
		if (i < elements1.length && i < elements2.length) {
			result = Integer.valueOf(elements1[i]).compareTo(Integer.valueOf(elements2[i]));
		}else{
			result = elements1.length - elements2.length;
		}
		return Integer.signum(result);
	}
}
