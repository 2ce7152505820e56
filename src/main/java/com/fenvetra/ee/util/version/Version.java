package com.fenvetra.ee.util.version;

import com.fenvetra.ee.util.string.StringUtils;

/**
 * A version given as "major.minor[.more]"; a missing or non-numeric part counts as 0.
 */
public class Version {

  private final int major;
  private final int minor;

  public Version(String version) {
    String[] parts = version == null ? new String[0] : version.split("\\.");
    major = parts.length > 0 ? StringUtils.toIntOrDefault(parts[0], 0) : 0;
    minor = parts.length > 1 ? StringUtils.toIntOrDefault(parts[1], 0) : 0;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }
}
