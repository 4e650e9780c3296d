/*
 * Resolves "classpath:" URLs through class loaders and passes the found resource URL, with any '!'
 * suffix put back, to IOResource.getInstance. A static initializer runs only on Java versions
 * above 8. It scans java.class.path for the listed dependency jars and sets moduleInfoFix once any
 * of them is at least its listed minimum version. While that flag is set, a request for the root
 * path "/" returns null. One shared INSTANCE is provided.
 */
package nxm.sys.lib;

import java.net.URL;
import java.util.HashMap;

import nxm.sys.inc.IOResourceFactory;
import nxm.sys.inc.InternalUseOnly;

public class ClassPathResource implements IOResourceFactory {
	static final ClassPathResource INSTANCE = new ClassPathResource();
	private static final String classpathStr = System.getProperty("java.class.path");
	private static boolean moduleInfoFix = false;

	static {
		if (Shell.getJavaMajorVersion() > 8) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bcel", "6.8.0");
			map.put("commons-lang3", "3.14.0");
			map.put("commons-net", "3.10.0");
			map.put("commons-compress", "1.23.0");
			map.put("jackson-core", "2.13.0");
			map.put("jackson-databind", "2.13.0");
			map.put("kotlin-stdlib", "1.4.0");

			for (String depJarName : map.keySet()) {
				// The version is the text between "name-" and ".jar" in the first matching entry;
				// "lib/jackson-core-2.15.2.jar" gives "2.15.2", which is at least 2.13.0.
				if (classpathStr.contains(depJarName + "-")) {
					int depJarNameIdx = classpathStr.indexOf(depJarName + "-");
					int depJarVerIdx = classpathStr.indexOf(":", depJarNameIdx);
					String depJarFullName = depJarVerIdx != -1 ? classpathStr.substring(depJarNameIdx, depJarVerIdx)
							: classpathStr.substring(depJarNameIdx);
					String depJarActVer = depJarFullName.substring(0, depJarFullName.indexOf(".jar"))
							.split(depJarName + "-")[1];
					String depJarMinVer = map.get(depJarName);

					// One qualifying jar is enough, so the scan stops at the first match.
					if (StringUtil.compareVersions(depJarActVer, depJarMinVer) >= 0) {
						moduleInfoFix = true;
						break;
					}
				}
			}
		}
	}

	@Override
	public IOResource getResourceFor(Midas M, int type, String urlstr, int dir,
			Table quals) {
		if (!urlstr.startsWith("classpath:"))
			throw new MidasException("Invalid URL for ClassPathResource: " + urlstr);

		int i = urlstr.indexOf('!');
		// 10 is the length of "classpath:"; "classpath:/data/x.tmp!/inner" gives filePath
		// "/data/x.tmp" and suffix "!/inner".
		String filePath = i < 0 ? urlstr.substring(10) : urlstr.substring(10, i);
		String suffix = i < 0 ? "" : urlstr.substring(i);

		if (moduleInfoFix && filePath.equals("/")) {
			return null;
		}
		URL fileURL = getResource(filePath);

		if (fileURL != null) {
			return IOResource.getInstance(M, 0, fileURL + suffix, dir, quals);
		}
		// Null when no class loader finds the path.
		return null;
	}

	@InternalUseOnly
	private URL getResource(String pathName) {
		// "\data//x" becomes "/data/x" and then "data/x", because ClassLoader.getResource expects
		// names without a leading slash.
		pathName = pathName.replace('\\', '/').replaceAll("/+", "/");
		if (pathName.startsWith("/")) {
			pathName = pathName.substring(1);
		}

		// Loaders are tried in order: thread context, then Shell's loader, then the system loader;
		// the first hit wins.
		URL url = Thread.currentThread().getContextClassLoader().getResource(pathName);
		if (url != null) {
			return url;
		}

		url = Shell.class.getClassLoader().getResource(pathName);
		if (url != null) {
			return url;
		}

		url = ClassLoader.getSystemClassLoader().getResource(pathName);
		if (url != null) {
			return url;
		}

		return null;
	}
}
