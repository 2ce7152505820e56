package com.fenvetra.ee.util.version;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tool for representing a controller's version and parsing it from strings.
 *
 */
public class ControllerVersion {

  private static final Pattern versionPattern;

  // groups: major, minor, patch and an optional one-character-prefixed build number
  private static final String versionRegex = decode("");

  int major = 0;
  int minor = 0;
  int patch = 0;

  // the build number of the patch
  int build = 0;

  ControllerVersion.Size size = ControllerVersion.Size.SMALL;
  private static final String[] sizeNames = { decode(""), decode(""), decode("") };

  static {
    versionPattern = Pattern.compile(versionRegex);
  }

  /**
   * Parses the version and the size.
   *
   * @param version the string representation of the version
   * @param size    the string representation of the size
   */
  public ControllerVersion(String version, String size) {
    parseVersion(version);
    parseSize(size);
  }

  private void parseVersion(String version) {
    if (StringUtils.isEmpty(version))
      return;

    Matcher matcher = versionPattern.matcher(version);

    if (!matcher.matches())
      return;

    major = parseNumber(matcher.group(1));
    minor = parseNumber(matcher.group(2));
    patch = parseNumber(matcher.group(3));

    String buildString = matcher.group(4);

    if (buildString == null || buildString.length() <= 1)
      return;

    buildString = buildString.substring(1);

    build = parseNumber(buildString);
  }

  private void parseSize(String size) {
    int counter = AgentFlags.counter;

    if (size == null)
      return;

    String lowerSize = size.toLowerCase();

    if (lowerSize.contains(sizeNames[1])) {
      this.size = ControllerVersion.Size.MEDIUM;

      if (counter == 0)
        return;
    }

    if (lowerSize.contains(sizeNames[2])) {
      this.size = ControllerVersion.Size.LARGE;

      if (counter == 0)
        return;
    }

    if (lowerSize.contains(sizeNames[0])) {
      this.size = ControllerVersion.Size.HUGE;

      if (counter == 0)
        return;
    }

    this.size = ControllerVersion.Size.SMALL;
  }

  public int parseNumber(String groupString) {
    if (StringUtils.isEmpty(groupString))
      return 0;

    return Integer.parseInt(groupString);
  }

  public ControllerVersion(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * Compares the major, minor and patch version of this ControllerVersion with
   * the provided one.
   *
   * @return <code>true</code> if the current version is at least the provided one
   */
  public boolean isAtLeast(ControllerVersion otherControllerVersion) {
    return (major > otherControllerVersion.major)
      || ((major == otherControllerVersion.major) && (minor > otherControllerVersion.minor))
      || ((major == otherControllerVersion.major)
      && (minor == otherControllerVersion.minor) && (patch >= otherControllerVersion.patch));
  }

  public boolean isSameVersion(ControllerVersion other) {
    return major == other.major && minor == other.minor && patch == other.patch;
  }

  /**
   * <code>true</code>, if the current version is
   * at least
   * the one represented by the provided
   * string
   */
  public boolean isAtLeastVersionString(String testString) {
    return isAtLeast(new Version(testString));
  }

  /**
   * @return <code>true</code> if the current major and minor version is at least the provided one
   */
  public boolean isAtLeast(Version otherVersion) {
    return (major > otherVersion.getMajor()) ||
      ((major == otherVersion.getMajor()) && (minor >= otherVersion.getMinor()));
  }

  /**
   * @return the Size that represents the controller's type
   */
  public ControllerVersion.Size getSize() {
    return size;
  }

  @Override
  public String toString() {
    return major + "" + minor + "" + patch;
  }

  /**
   * The controller's size class.
   */
  public enum Size {
    SMALL, MEDIUM, LARGE, HUGE
  }

  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 40;
        break;
      case 1:
        key = 30;
        break;
      case 2:
        key = 28;
        break;
      case 3:
        key = 9;
        break;
      default:
        key = 123;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
