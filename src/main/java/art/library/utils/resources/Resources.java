/*
 * Static helpers that load class path resources as URLs, streams, bytes, images or files, list
 * resource names found on the class path, and copy a resource out to disk. Each one-argument
 * overload delegates to the same method with the system class loader. Failure handling differs by
 * method: some return an empty array, an empty list or null, and others throw, so callers must
 * know which variant they use.
 */
package art.library.utils.resources;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

public class Resources {

	/**
	 * Any failure, such as a missing or unreadable file, gives an empty array, which callers
	 * cannot tell apart from an empty file.
	 */
	public static byte[] getExternalFileBytes(String name) {
		try {
			return Files.readAllBytes(new File(name).toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static URL getResourceURL(String name) {
		return getResourceURL(ClassLoader.getSystemClassLoader(), name);
	}

	public static URL getResourceURL(ClassLoader loader, String name) {
		return loader.getResource(name);
	}

	public static URL getResource(String resourceName) throws Exception {
		return getResource(ClassLoader.getSystemClassLoader(), resourceName);
	}

	public static URL getResource(ClassLoader loader, String resourceName) throws Exception {
		return loader.getResource(resourceName);
	}

	public static InputStream getResourceStream(String resourceName) throws Exception {
		return getResourceStream(ClassLoader.getSystemClassLoader(), resourceName);
	}

	public static InputStream getResourceStream(ClassLoader loader, String resourceName) throws Exception {
		return loader.getResourceAsStream(resourceName);
	}

	public static byte[] getResourceData(String resourceName) throws Exception {
		return getResourceData(ClassLoader.getSystemClassLoader(), resourceName);
	}

	/**
	 * A missing resource yields a null stream, so readAllBytes fails. Any failure is rethrown as a
	 * plain Exception carrying only the message, so the original type and stack trace are lost.
	 */
	public static byte[] getResourceData(ClassLoader loader, String resourceName) throws Exception {
		try {
			InputStream is = loader.getResourceAsStream(resourceName);
			byte data[] = is.readAllBytes();
			is.close();
			return data;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public static ImageIcon getResourceImageIcon(String resourceName) {
		return getResourceImageIcon(ClassLoader.getSystemClassLoader(), resourceName);
	}

	/**
	 * When the resource is not found, the ImageIcon constructor fails on the null URL and null is
	 * returned instead.
	 */
	public static ImageIcon getResourceImageIcon(ClassLoader loader, String resourceName) {
		try {
			return new ImageIcon(loader.getResource(resourceName));
		} catch (Exception e) {
		}
		return null;
	}

	public static Image getResourceImage(String name) {
		return getResourceImage(ClassLoader.getSystemClassLoader(), name);
	}

	/**
	 * Unlike getResourceImageIcon, a missing resource makes the constructor throw to the caller;
	 * getResourceIcon behaves the same way.
	 */
	public static Image getResourceImage(ClassLoader loader, String name) {
		ImageIcon icon = new ImageIcon(loader.getResource(name));
		return icon.getImage();
	}

	public static ImageIcon getResourceIcon(String name) {
		return getResourceIcon(ClassLoader.getSystemClassLoader(), name);
	}

	public static ImageIcon getResourceIcon(ClassLoader loader, String name) {
		return new ImageIcon(loader.getResource(name));
	}

	public static List<String> getResourceFiles(String path) {
		return getResourceFiles(ClassLoader.getSystemClassLoader(), path);
	}

	/**
	 * Each line of the resource becomes one name. A missing resource or a read error is printed,
	 * and the names read so far are returned, so the result is empty rather than null.
	 */
	public static List<String> getResourceFiles(ClassLoader loader, String path) {
		List<String> filenames = new ArrayList<String>();

		try (BufferedReader br = new BufferedReader(new InputStreamReader(getResourceStream(loader, path)))) {

			String resource = null;

			while((resource = br.readLine()) != null) {
				filenames.add(resource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filenames;
	}

	public static byte[] getResourceBytes(String name) {
		return getResourceBytes(ClassLoader.getSystemClassLoader(), name);
	}

	/**
	 * Same read as getResourceData, but any failure, including a missing resource, gives an empty
	 * array instead of an exception.
	 */
	public static byte[] getResourceBytes(ClassLoader loader, String name) {
		try {
			InputStream is = getResourceStream(loader, name);
			byte data[] = is.readAllBytes();
			is.close();
			return data;
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static File getResourceFile(String resourceName) throws IOException {
		return getResourceFile(ClassLoader.getSystemClassLoader(), resourceName);
	}

	public static File getResourceFile(ClassLoader loader, String resourceName) throws IOException {
		URL url = loader.getResource(resourceName);
		File file;
		if (url != null) {
			// The scheme-specific part of the URL is used as the path, decoded by URI:
			// file:/opt/my%20app/a.txt becomes /opt/my app/a.txt.
			file = new File(URI.create(url.toString()).getSchemeSpecificPart());
		} else {
			// An unknown resource is taken as a path relative to the working directory, and the
			// file need not exist.
			file = new File(resourceName);
		}
		return file;
	}

  public static List<String> getResources(String path,boolean recursive) {
        ArrayList<String> retval  = new ArrayList();

        String classPath = System.getProperty("java.class.path", ".");
        // java.class.path is split on the platform path separator, and the matches of each element
        // are joined in class path order; "." is used when the property is unset.
        String[] classPathElements = classPath.split(System.getProperty("path.separator"));

        for(String element : classPathElements){
            retval.addAll(getResources(element, path,recursive));
        }

        return retval;
    }

    private static List<String> getResources(String element, String path,boolean recursive) {
        ArrayList<String> retval  = new ArrayList();
        File file = new File(element);
        
         // A directory element is searched under element/path. Any other element, including a
         // missing one, is opened as a zip or jar file.
         if (file.isDirectory()) {
                file = new File(element+"/"+path);	// Look for the path inside the class path directory
		retval.addAll(getResourcesFromDirectory(file,path, recursive));
        } else {
		retval.addAll(getResourcesFromJarFile(file,path,recursive));				
	}

        return retval;
    }

    private static List<String> getResourcesFromJarFile(File file, String path,boolean recursive) {
        ArrayList<String> retval  = new ArrayList();
        ZipFile zf = null;

        try {
            System.out.println("GetResourcesJar file: "+file.getAbsolutePath());
            System.out.println("GetResourcesJar path: "+path);
            System.out.println("GetResourcesJar recursive: "+recursive);            
            // If an element cannot be opened as a zip, the failure becomes an Error that aborts
            // the whole getResources scan, not just this element.
            zf = new ZipFile(file);
            System.out.println("GetResourcesJar zf: "+zf);            
        
        } catch (ZipException e) {
            e.printStackTrace();
            throw new Error(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new Error(e);
        }
        
        Enumeration e  = zf.entries();
        System.out.println("GetResourcesJar enum: "+e);            
      
        while (e.hasMoreElements()) {
            
            ZipEntry ze = (ZipEntry) e.nextElement();
            System.out.println("GetResourcesJar ze: "+ze);            
            if (!ze.isDirectory()) { // Ignore directories
                if (!recursive) { // In this case we are only interested on elements whose parent directory is the given path
                    // With path img, img/a.png has parent img and is kept, while img/sub/b.png has
                    // parent img/sub and is not. A root entry such as a.png has no parent and is
                    // skipped. Backslashes become slashes because File uses the platform
                    // separator.
                    File resourceFile=new File(ze.getName());
                    File parent=resourceFile.getParentFile();
                    if (parent!=null) {
                        String name=parent.getPath().replace("\\","/");
                        if (name.equals(path)) {
                            retval.add(ze.getName());
                        }
                    }

                } else {  // In this case we are interested on all elements
                    String fileName = ze.getName();
                    // This is a prefix test on the raw entry name, so entries in subfolders of
                    // path at any depth are kept.
                    if (fileName.indexOf(path) == 0) {
                        retval.add(fileName);
                    }
                }
            }
        }
        
        try  {
            zf.close();
        }  catch (IOException e1) {
            throw new Error(e1);
        }
        
        return retval;
    }

    private static List<String> getResourcesFromDirectory(File directory, String path,boolean recursive) {
        ArrayList<String> retval  = new ArrayList();
        // This branch returns absolute canonical paths, while the jar branch returns entry names
        // relative to the archive root. Without recursion, only files directly inside the
        // directory are listed.
        File[] fileList = directory.listFiles();
        if (fileList == null) return retval; // A class path folder without the path adds nothing.
        
        for (File file : fileList) {  
            if (file.isDirectory()) {  
                if (recursive) retval.addAll(getResourcesFromDirectory(file,path,recursive));  
            } else {
                try {                
                    // getCanonicalPath resolves ".." and symbolic links; an IOException becomes an
                    // Error.
                    String fileName = file.getCanonicalPath();
                    retval.add(fileName);
                } catch (IOException e) {
                    throw new Error(e);
                }
            }
        }
        
        return retval;
    }	

    /**
     * This method exports an internal resource to a file
     * @param resourceName
     * @param destination
     * @throws Exception
     */	
    public static void export(String resourceName, File destination) throws Exception {            
        InputStream is=getResourceStream(resourceName);
        // Parent folders are created first so that FileOutputStream can open the destination,
        // which replaces any existing file.
        destination.getAbsoluteFile().getParentFile().mkdirs();
        // The try closes both the resource stream and the file, also when the copy fails.
        try (is; BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(destination))) {
            is.transferTo(bos);
        }
    }
}
