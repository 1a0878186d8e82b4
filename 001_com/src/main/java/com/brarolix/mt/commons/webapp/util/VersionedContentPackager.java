package com.brarolix.mt.commons.webapp.util;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * Exposes a main method that can be run as a part of standard build processes to
 * provide the ability to introduce static content version enhancements as a part of your process. 
 * <p>
 * <ol>
 * <li>Rename your content from http://static.example/xstaticx/mycss.css 
 * 	to http://static.example/${staticResourceVersion}/mycss.css
 * <li>This packager then copies a source directory with all static content resources into a 
 *     target directory that is versioned based on the current timestamp.
 * <li>A staticResourceVersion.properties file will be created in the working directory, holding the
 *     <code>staticResourceVersion</code> value.
 * </ol>
 * Arguments: source directory, target parent directory, "true" to skip versioning, and an optional
 * common JS directory.
 *
 */
public class VersionedContentPackager {

	
	public static void main(String[] args)
	{
		try {

			File versionedSourceDirectory = new File(args[0]);
			File versionedTargetParentDirectory = new File(args[1]);
			boolean skipVersioning = "true".equals(args[2]);
			
			File optionalCommonJSDirectory = null;			
			if(args.length > 3 && args[3] != null) {
				 optionalCommonJSDirectory = new File(args[3]);
			}

			String staticVersion = skipVersioning ? "UNVERSIONED" : String.valueOf((System.currentTimeMillis() / 1000));

			File versionFile = new File("staticResourceVersion.properties");


			if (versionFile.exists()) {
				System.out.println("Deleting existing version file.");
				FileUtils.forceDelete(versionFile);
			}

			System.out.println("Generating new version file with version: " + staticVersion);

			FileUtils.writeStringToFile(versionFile, "staticResourceVersion=" + staticVersion);

			//Now that everything has been generated, we can clear out the old versions of files.			

			if (versionedTargetParentDirectory.exists()) {
				System.out.println("Clearing Target Directory: " + versionedTargetParentDirectory);
				FileUtils.cleanDirectory(versionedTargetParentDirectory);
			}

			File versionedTargetDirectory = new File(versionedTargetParentDirectory, staticVersion);

			//Now everything is ready, move the output over to the build directory.
			System.out.println("Moving versioned content to directory: " + versionedTargetDirectory);
			
			FileFilter svnFilter = FileFilterUtils.makeSVNAware(null);
			FileUtils.copyDirectory(versionedSourceDirectory, versionedTargetDirectory, svnFilter);

			if (optionalCommonJSDirectory != null) {
				System.out.println("Moving portal commons JS content to directory: " + versionedTargetDirectory);

				FileUtils.copyDirectory(optionalCommonJSDirectory, versionedTargetDirectory, svnFilter);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
}
