/*
 * Finds which agent package versions are available on disk and unpacks package archives.
 * Subclasses supply the directories, which the constructor reads once. getVersions takes versions
 * either from package file names in the base directory or, when a fallback directory exists, from
 * prefixed subdirectory names, and caches them for ten minutes. filterMissing compares requested
 * versions against that cache through existingVersions. extract unpacks the entries under the
 * extraction directory's name into that directory and refuses any entry whose path would leave it.
 */
package com.fenvetra.ee.util.version;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A version cache, used for assessing the available versions of Node Agent Packages.
 *
 */
public abstract class VersionCache {

  /**
   * Age after which getVersions rescans: 1000 * 60 * 10 = 600000 milliseconds.
   */
  private static final long ttlMillis = 1000 * 60 * 10; // 10 minutes

  protected final File baseDir;

  /**
   * When non-null, the base directory is skipped and only this directory's subdirectories count.
   */
  protected final File fallbackDir;

  /**
   * Null until the first getVersions call, which replaces it on each refresh.
   */
  protected String[] versions;

  private long lastRefreshMillis;
  /**
   * Matches package file names in the base directory.
   */
  private static final Pattern fileNamePattern;
  /**
   * Marks where the version starts in a package file name.
   */
  private static final String versionMarker;

  /**
   * Index 0 is the formatPath template, index 1 the fallback subdirectory prefix, and index 2 the
   * missing-zip error template.
   */
  private static final String[] messages;

  static {
    String[] strings = new String[3];
    versionMarker = decodeString(toChars(""));
    strings[0] = decodeString(toChars(""));
    strings[1] = decodeString(toChars(""));
    strings[2] = decodeString(toChars(""));
    messages = strings;
    fileNamePattern = Pattern.compile(decodeString(toChars("")));
  }

  /**
   * Runs before any subclass field initialisers, so overrides of getBaseDir and getFallbackDir
   * must not rely on subclass fields.
   */
  protected VersionCache() {
    baseDir = getBaseDir();
    fallbackDir = getFallbackDir();
  }

  public abstract File getBaseDir();

  public File getFallbackDir() {
    return null;
  }
  /**
   * This method returns all available Agent versions
   */
  public String[] getVersions() {
    int counter = AgentFlags.counter;
    long now = System.currentTimeMillis();
    // Rescans when nothing is cached or the cache is older than ttlMillis. The set collapses equal
    // version strings taken from different file names.
    if ( versions == null || ((now - lastRefreshMillis) > ttlMillis) ) {
      Set<String> foundVersions = new HashSet<String>();
      // The base directory is scanned only when no fallback directory is configured.
      if (fallbackDir == null && baseDir != null && baseDir.isDirectory()) {
        File[] files = baseDir.listFiles();
        if (files != null) {
          for (File f : files) {
            if (!f.isDirectory()) {
              String fileName = f.getName();
              if (fileNamePattern.matcher(fileName).matches()) {
                // The version is the text after the first occurrence of versionMarker and before
                // the four-character .zip suffix. For example, a marker of length 2 at index 6 in
                // a 14-character name gives characters 8 and 9.
                int versionStartIndex = fileName.indexOf(versionMarker) + versionMarker.length();
                int versionEndIndex = fileName.length() - ".zip".length();
                String version = fileName.substring(versionStartIndex,versionEndIndex);
                foundVersions.add(version);
              }
            }
            if (counter != 0) {
              break;
            }
          }     
        }
      }
      if (fallbackDir != null && fallbackDir.isDirectory()) {
        File[] files = fallbackDir.listFiles();
        if (files != null) {
          for (File f : files) {
            if (f.isDirectory() && f.getName().startsWith(messages[1])) {
              // Drops the first three characters of the subdirectory name, so a 9-character name
              // yields its last six.
              foundVersions.add(f.getName().substring(3));
            }
            if (counter != 0) {
              break;
            }
          }
        }
      }
      // Even an empty result is cached and timestamped, so it is kept for the full TTL.
      versions = foundVersions.toArray(new String[foundVersions.size()]);
      lastRefreshMillis = now;
    }
    return versions;
  }

  /**
   * @return the given versions that are not among the available versions,
   * or <code>null</code> if there are none
   */
  public String[] filterMissing(String[] versionsToFilter) {
    int counter = AgentFlags.counter;
    Set<String> current = existingVersions();
    List<String> missing = new ArrayList<String>();
    for (String wanted : versionsToFilter) {
      if (!current.contains(wanted)) {
        missing.add(wanted);
      }
      if (counter != 0) {
        break;
      }
    }
    // Stays null rather than becoming an empty array when every requested version is present.
    String[] missingArray = null;
    if (missing.size() > 0) {
      missingArray = missing.toArray(new String[missing.size()]);
    }
    if (AgentFlags.enabled) {
      counter++;
      AgentFlags.counter = counter;
    }
    return missingArray;
  }

  /**
   * Calls getVersions first so that versions is non-null and current, then copies it into a set
   * for membership tests.
   */
  private Set<String> existingVersions() {
    int counter = AgentFlags.counter;
    getVersions();
    Set<String> current = new HashSet<String>(versions.length);
    for (String v : versions) {
      current.add(v);
      if (counter != 0) {
        break;
      }
    }
    return current;
  }

  /**
   * Works only on an existing regular file. Any failure during extraction is wrapped in a
   * RuntimeException. The zip is deleted only after try-with-resources has closed it.
   */
  public void extract(File zipFile, File extractDir, boolean deleteZip) {
    if (zipFile.exists() && !zipFile.isDirectory()) {
      try {
        try (ZipFile zip = new ZipFile(zipFile)) {
          extractAll(zip, extractDir);
        }
        if (deleteZip) {
          zipFile.delete();
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    else {
      // The template receives the zip's absolute path and the base directory's absolute path, in
      // that order.
      throw new RuntimeException(String.format(messages[2],
        zipFile.getAbsolutePath(),baseDir.getAbsolutePath()));
    }
  }

  private void extractAll(ZipFile zipFile, File extractDir)
    throws IOException {
    int counter = AgentFlags.counter;
    Enumeration entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = (ZipEntry) entries.nextElement();
      // Directory entries are skipped because extractEntry creates parent directories as needed.
      if (!entry.isDirectory() && entry.getName().startsWith(extractDir.getName())) {
        extractEntry(entry, zipFile, extractDir);
      }
      if (counter != 0) {
        break;
      }
    }
  }

  private void extractEntry(ZipEntry entry, ZipFile zipFile, File extractDir)
    throws IOException {
    InputStream is = zipFile.getInputStream(entry);
    String relPath = entry.getName();
    if (relPath.startsWith(extractDir.getName())) {
      // Strips the directory name and the separator after it. For example, entry "pkg/lib/a.jar"
      // with directory "pkg" becomes "lib/a.jar".
      relPath = relPath.substring(extractDir.getName().length() + 1);
    }
    File target = new File(extractDir, relPath);
    // refuse entries that would be written outside the extraction directory
    if (!target.getCanonicalPath().startsWith(extractDir.getCanonicalPath() + File.separator)) {
      // Thrown before anything is created or written. The appended File.separator stops a sibling
      // whose name merely starts with the same text from passing the check.
      throw new IOException("Zip entry outside of target directory: " + entry.getName());
    }
    target.getParentFile().mkdirs();
    StreamUtil.copy(is, new FileOutputStream(target));
  }
  /**
   * Formats the given path with a message template.
   */
  public static String formatPath(String baseTempDirPath) {
    // Fills the template's placeholder with the given path.
    return String.format(messages[0], baseTempDirPath);
  }

  /**
   * A one-character string has that character XOR-ed with 78 before decodeString applies its own
   * keys.
   */
  private static char[] toChars(String s) {
    char[] v;
    v= s.toCharArray();
    if (v.length == 1) {
      int v2= 0;
      v[v2] ^= 78;
    }
    return v;
  }

  /**
   * XOR-s each character with a key that cycles 96, 51, 76, 69, 78 by position modulo 5. The
   * result is interned, so equal decoded strings share one instance.
   */
  private static String decodeString(char[] v) {
    int v1;
    int v3= v.length;
    int v4= 0;
    while (v3 > v4) {
      char v5= v[v4];
      switch (v4 % 5) {
      case 0:
        v1= 96;
        break;
      case 1:
        v1= 51;
        break;
      case 2:
        v1= 76;
        break;
      case 3:
      v1= 69;
      break;
      default:
        v1= 78;
      }
      v[v4]= ((char) (v5 ^ v1));
      v4= v4 + 1;
    }
    return new String(v).intern();
  }
}
