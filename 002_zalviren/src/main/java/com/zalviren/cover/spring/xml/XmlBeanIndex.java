package com.zalviren.cover.spring.xml;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.files.FileMatcher;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.types.SpringClasses;
import com.zalviren.cover.logging.LogConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The XML bean index enables to check if a class is explicitly configured for
 * injection in the Spring application context XML definition.
 */
public class XmlBeanIndex {
  private static final Logger logger = LogConfig.getLoggerFor(XmlBeanIndex.class);
  /**
   * Keyed by name. A later file that defines the same key replaces the earlier one, so each key
   * maps to the last file scanned that defines it.
   */
  private Map<String, XmlFile> beanFilesByClass = new LinkedHashMap<>(); // bean class name -> xml file
  private Map<String, XmlFile> beanFilesById = new LinkedHashMap<>(); // bean id->xml file
  private Map<String, XmlFile> componentScanFiles = new LinkedHashMap<>();   // package -> xml file
  private List<XmlFile> xmlFiles = new ArrayList<>();
  private SpringTypeChecker filter;

  private XmlBeanIndex(SpringTypeChecker filter) {
    this.filter = filter;
  }

  /**
   * Scans the classpath for XML files.
   */
  public static XmlBeanIndex forClasspath(Classpath classpath) {
    return scanClasspath(classpath, SpringClasses.instance);
  }

  @VisibleForTesting
  private static XmlBeanIndex scanClasspath(Classpath classpath, SpringClasses type) {
    // 1. Find all XML files on the classpath.
    List<XmlFile> files = new ArrayList<XmlFile>();
    for (Path root: classpath.toPaths()) {
      // Each match is stored relative to its classpath root, so unixPath() does not depend on
      // where that root sits.
      for (Path file: new FileMatcher(Pattern.compile(".*[.]xml")).findMatching(root)) {
        files.add(new XmlFile(root, root.relativize(file)));
      }
    }

    // 2. Index XML beans by class
    XmlBeanIndex result = new XmlBeanIndex(new SpringTypeChecker(type));
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // This makes the parser reject any DOCTYPE. Files that have one then fail with SAXException
      // and are left out of the index. If the factory does not support the feature, the exception
      // is swallowed and parsing goes on.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // ignore
    }

    for (XmlFile file: files) {
      result.indexFile(factory, file);
    }
    return result;
  }

  /**
   * Add a XML file to the "usable" files db.
   */
  private void indexFile(DocumentBuilderFactory factory, XmlFile file) {
    try {
      Document document = factory.newDocumentBuilder().parse(file.root.resolve(file.relative).toFile());
      // Index all beans by class name
      NodeList beanElements = document.getElementsByTagName("bean");
      for (int n = 0; n < beanElements.getLength(); n++) {
        Node beanElement = beanElements.item(n);
        // A bean without a "class" attribute is skipped entirely, including its id.
        Node beanClass = beanElement.getAttributes().getNamedItem("class");
        if (beanClass != null) {
          // We could improve this by checking "lazy-init" attribute, bean of type FactoryBean,
          // indirect "lookup-method" etc...
          beanFilesByClass.put(beanClass.getNodeValue(), file);
          Node beanId = beanElement.getAttributes().getNamedItem("id");
          if (beanId != null) {
            beanFilesById.put(beanId.getNodeValue(), file);
          }
        }
      }

      // This matches the literal qualified name, so a component-scan element written with a prefix
      // other than "context" is not found.
      NodeList scanElements = document.getElementsByTagName("context:component-scan");
      for (int n = 0; n < scanElements.getLength(); n++) {
        // "The package name of this attribute value will get scanned for annotated classes"
        for (String scanPackage : scanElements.item(n).getAttributes().getNamedItem("base-package").getNodeValue().split("[,;\\s]+")) {
          if (!scanPackage.isEmpty()) {
            componentScanFiles.put(scanPackage, file);
          }
        }
      }

      // Reached only after a successful parse, so xmlFiles lists only files that parsed.
      xmlFiles.add(file);
    } catch (SAXException e) {
      // Ignore invalid XML files
    } catch (ParserConfigurationException | IOException e) {
      // Ignore internal errors
    }
  }

  /**
   * Utility function: return the POSIX relative path for an XmlFile.
   */
  private static String relativePathOf(Map.Entry<String, XmlFile> f) {
    return f.getValue().unixPath();
  }

  /**
   * Returns true if the class is configured by the XML bean files.
   */
  public final boolean isManagedClass(Class<?> clazz, boolean searchComponentScans) {
    // A package match needs the package name plus a dot. For example, "com.a" matches "com.a.B"
    // and "com.a.b.C" but not "com.ab.C". The filter must also accept the class as a component.
    if (beanFilesByClass.containsKey(clazz.getName())
        || (searchComponentScans && componentScanFiles.keySet()
              .stream()
              .anyMatch(scanPackage ->
                // We should scan all package subfolders as this can be configured (include/exclude)
                // For now, we just assume that this works well enough for a sub-sub folder (or sub folder).
                clazz.getName().startsWith(scanPackage + ".") && filter.isComponent(clazz)))) {
      return true;
    }
    return false;
  }

  /**
   * Select XML files relevant to a class, most relevant first.
   */
  public final LinkedHashSet<XmlFile> selectFiles(List<String> springBeanFiles, String testedClassName) {
    // Insertion-ordered and ignores re-adds, so a file keeps the position of its first,
    // highest-priority add.
    LinkedHashSet<XmlFile> relevantFiles = new LinkedHashSet<>();

    // First, add all "diffblue" user persisted files
    xmlFiles.stream()
      .filter(x -> x.fileName().matches(".*[Dd]iffblue.*"))
      .sorted(Comparator.comparing(XmlFile::unixPath))
      .forEach(x -> relevantFiles.add(x));

    // Existing bean class definition should be high priority
    XmlFile beanClass = beanFilesByClass.get(testedClassName);
    if (beanClass != null) {
      relevantFiles.add(beanClass);
    }

    // Then add configured spring bean files
    xmlFiles
      .stream()
      .filter(x -> springBeanFiles.stream().anyMatch(file -> x.fileName().contains(file)))
      .sorted(Comparator.comparing(XmlFile::unixPath))
      .forEach(x -> relevantFiles.add(x));

    // Then add "transactionManager" definition
    XmlFile transactionBeanDefinition = beanFilesById.get("transactionManager");
    if (transactionBeanDefinition != null) {
      relevantFiles.add(transactionBeanDefinition);
    }

    // Add all other XML files.
    relevantFiles.addAll(xmlFiles);

    return relevantFiles;
  }

  /**
   * A POSIX XML file inside a "root" folder.
   */
  static final class XmlFile {
    final Path root;
    final Path relative;

    XmlFile(Path root, Path relative) {
      this.root = root;
      this.relative = relative;
    }

    public final String unixPath() {
      // Adds a leading slash and uses forward separators. For example, a Windows relative path
      // "conf\app.xml" becomes "/conf/app.xml".
      return "/" + FilenameUtils.separatorsToUnix(relative.toString());
    }

    public final String fileName() {
      return relative.getFileName().toString();
    }

    @Override
    public final String toString() {
      return root + ":" + unixPath();
    }
  }
}
