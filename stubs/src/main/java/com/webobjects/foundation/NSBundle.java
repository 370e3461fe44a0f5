// Stand-in for WebObjects 5's com.webobjects.foundation.NSBundle: the main bundle is the class path; loads the Properties resource into System properties.
package com.webobjects.foundation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class NSBundle {

	private static final NSBundle _mainBundle;

	static {
		_loadProperties();
		_mainBundle = new NSBundle();
	}

	private NSBundle() {
	}

	public static NSBundle mainBundle() {
		return _mainBundle;
	}

	/** The bytes of the class-path resource, or null when there is none. */
	public byte[] bytesForResourcePath(String path) {
		if (path == null) {
			return null;
		}
		try (InputStream in = _loader().getResourceAsStream(_relative(path))) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new NSForwardException(e, "bytesForResourcePath: cannot read " + path);
		}
	}

	/** The resource path of the named resource (in subDirectory when not null) if the class path has it, else null. */
	public String resourcePathForLocalizedResourceNamed(String name, String subDirectory) {
		if (name == null) {
			return null;
		}
		// The plain path is the only place looked at; WebObjects also searches the bundle's
		// language (.lproj) folders for a localized resource.
		String path = subDirectory == null ? _relative(name) : _relative(subDirectory) + "/" + _relative(name);
		return _loader().getResource(path) != null ? path : null;
	}

	/**
	 * The paths of the resources at the top of the class path (or in subDirectory) whose names end with "." + extension,
	 * from its directories and jars, e.g. ("BrimeVoBase.eomodeld").
	 */
	public NSArray resourcePathsForResources(String extension, String subDirectory) {
		String prefix = subDirectory == null || _relative(subDirectory).length() == 0 ? "" : _relative(subDirectory) + "/";
		String suffix = extension == null ? "" : "." + extension;
		LinkedHashSet names = new LinkedHashSet();
		try {
			for (Enumeration e = _loader().getResources(""); e.hasMoreElements();) {
				URL root = (URL)e.nextElement();
				if (!"file".equals(root.getProtocol())) {
					continue;
				}
				String[] children = new File(_file(root), prefix).list();
				if (children != null) {
					Arrays.sort(children);
					for (int i = 0; i < children.length; i++) {
						if (children[i].endsWith(suffix)) {
							names.add(prefix + children[i]);
						}
					}
				}
			}
			for (Enumeration e = _loader().getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();) {
				URL manifest = (URL)e.nextElement();
				if (!"jar".equals(manifest.getProtocol())) {
					continue;
				}
				JarURLConnection connection = (JarURLConnection)manifest.openConnection();
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
						String entry = ((JarEntry)entries.nextElement()).getName();
						if (!entry.startsWith(prefix)) {
							continue;
						}
						int slash = entry.indexOf('/', prefix.length());
						String name = slash < 0 ? entry : entry.substring(0, slash);
						if (name.length() > prefix.length() && name.endsWith(suffix)) {
							names.add(name);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new NSForwardException(e, "resourcePathsForResources: cannot list the class path");
		}
		NSArray result = new NSArray();
		result._list.addAll(names);
		return result;
	}

	private static ClassLoader _loader() {
		ClassLoader loader = NSBundle.class.getClassLoader();
		return loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	private static File _file(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}

	private static String _relative(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/** Each Properties resource of the class path, into System properties that are not already set. */
	private static void _loadProperties() {
		try {
			for (Enumeration e = _loader().getResources("Properties"); e.hasMoreElements();) {
				URL url = (URL)e.nextElement();
				Properties properties = new Properties();
				try (InputStream in = url.openStream()) {
					properties.load(in);
				}
				for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
					String name = (String)i.next();
					if (System.getProperty(name) == null) {
						System.setProperty(name, properties.getProperty(name));
					}
				}
			}
		} catch (IOException e) {
			throw new NSForwardException(e, "NSBundle: cannot load the Properties resource");
		}
	}
}
