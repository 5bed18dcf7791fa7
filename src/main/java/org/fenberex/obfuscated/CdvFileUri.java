package org.fenberex.obfuscated;

import android.net.Uri;

public class CdvFileUri {
	public final Uri     uri;
	public final String  fileSystemName;
	public final String  path;
	public final boolean isDirectory;

	public CdvFileUri(Uri uri, String fileSystemName, String path, boolean isDirectory) {
		this.uri = uri;
		this.fileSystemName = fileSystemName;
		this.path = path;
		this.isDirectory = isDirectory;
	}

	public static CdvFileUri parse(Uri uri) {
		if (!"cdvfile".equals(uri.getScheme()))
			return null;

		String path = uri.getPath();
		int length = path.length();

		if (length < 1)
			return null;

		// Searching from index 1 skips the leading slash. For example, "/persistent/a/b.txt" gives
		// file system "persistent" and path "/a/b.txt".
		int secondSlashIndex = path.indexOf('/', 1);

		if (secondSlashIndex < 0)
			return null;

		String fileSystemName = path.substring(1, secondSlashIndex);
		// The path keeps its leading slash, so it is never empty and charAt below cannot fail.
		String filePath = path.substring(secondSlashIndex);

		boolean isDirectory = filePath.charAt(filePath.length() - 1) == '/';

		return new CdvFileUri(uri, fileSystemName, filePath, isDirectory);
	}

	public static CdvFileUri parse(String uri) {
		return parse(Uri.parse(uri));
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
