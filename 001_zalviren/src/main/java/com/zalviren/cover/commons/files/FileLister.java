package com.zalviren.cover.commons.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes files and directories for diagnostic messages.
 */
public class FileLister {

  /** Prepare a description of what we learned about a resource being used to
   * provide more detail than the failed to find it exception provides to the user.
   * @param resource Path to file or directory to be inspected.
   * @return Lines to describe what we saw about the resource.
   */
  public static List<String> describe(Path resource) {
    // IO problems never propagate: a failed read becomes one line carrying the exception message,
    // so the caller always gets something to show.
    final List<String> message = new ArrayList<>();
    try {
      // Without LinkOption.NOFOLLOW_LINKS these are the attributes of a link's target, so whether
      // the resource itself is a symbolic link is checked on the path.
      final BasicFileAttributes attrs = Files.readAttributes(resource, BasicFileAttributes.class);
      if (attrs.isDirectory()) {
        message.add("- directory");
      }
      if (attrs.isRegularFile()) {
        message.add("- regular file");
      }
      if (Files.isSymbolicLink(resource)) {
        message.add("- symbolic link");
      }
      message.add("- created: " + attrs.creationTime());
      message.add("- last modified: " + attrs.lastModifiedTime());
      message.add("- last accessed: " + attrs.lastAccessTime());
      message.add("- " + "size" + ": " + attrs.size());
    } catch (IOException e) {
      message.add("- attributes could not be read: " + e.getMessage());
    }
    return message;
  }
}
