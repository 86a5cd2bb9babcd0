/*
 * Indexes Spring XML bean files found under each classpath root. build collects every .xml path
 * first, then calls indexFile once per file. indexFile maps each bean class, the id of each
 * class-bearing bean, and each component-scan base package to the declaring file, and a later file
 * replaces an earlier one for the same key. isIndexed and select only read these maps: one tests
 * whether a class is declared or lies in a scanned package, and the other ranks the parsed files.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.files.PathFinder;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.logging.LogSupport;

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

public class XmlBeanIndex {
    private static final Logger log = LogSupport.getLogger(XmlBeanIndex.class);

    private Map<String, XmlResource> classIndex = new LinkedHashMap<>();
    /**
     * Only beans that also carry a class attribute get an id entry; select looks up
     * transactionManager here.
     */
    private Map<String, XmlResource> idIndex = new LinkedHashMap<>();
    private Map<String, XmlResource> scanPackageIndex = new LinkedHashMap<>();
    /**
     * Files whose parse fails are added to none of these collections, since the puts run only
     * after parse returns.
     */
    private List<XmlResource> resources = new ArrayList<>();
    private ClassFilter filter;

    private XmlBeanIndex(ClassFilter filter) {
        this.filter = filter;
    }

    public static XmlBeanIndex build(Classpath classpath) {
        return buildWithStrategy(classpath, ScanStrategy.INSTANCE);
    }

    private static XmlBeanIndex buildWithStrategy(Classpath classpath, ScanStrategy strategy) {
        List<XmlResource> xmlFiles = new ArrayList<>();
        for (Path path : classpath.toPaths()) {
            // The regex needs a literal dot before xml and has no case-insensitive flag.
            PathFinder pf = new PathFinder(Pattern.compile(".*[.]xml"));
            for (Path file : pf.find(path)) {
                xmlFiles.add(new XmlResource(/*root=*/path, /*relative=*/path.relativize(file)));
            }
        }
        XmlBeanIndex index = new XmlBeanIndex(new ClassFilter(strategy));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Asks the parser to reject any DOCTYPE, so such files throw SAXException in indexFile
            // and are skipped; if the feature is unsupported, the exception is ignored and parsing
            // goes on without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Ignore
        }
        for (XmlResource file : xmlFiles) {
            index.indexFile(factory, file);
        }
        return index;
    }

    private void indexFile(DocumentBuilderFactory factory, XmlResource file) {
        try {
            // The factory is not namespace-aware by default, so the component-scan lookup below
            // matches the literal tag name context:component-scan and misses files that bind
            // another prefix.
            Document document = factory.newDocumentBuilder().parse(file.root.resolve(file.relative).toFile());
            NodeList nodeList = document.getElementsByTagName("bean");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i).getAttributes().getNamedItem("class");
                if (n != null) {
                    classIndex.put(n.getNodeValue(), file);
                    Node id = nodeList.item(i).getAttributes().getNamedItem("id");
                    if (id != null) {
                        idIndex.put(id.getNodeValue(), file);
                    }
                }
            }

            nodeList = document.getElementsByTagName("context:component-scan");
            for (int i = 0; i < nodeList.getLength(); i++) {
                // Spring allows several packages, separated by commas, semicolons or whitespace.
                for (String scanPackage : nodeList.item(i).getAttributes().getNamedItem("base-package")
                        .getNodeValue().split("[,;\\s]+")) {
                    // For a base-package value of " a.b, c.d;;e", the split yields an empty first
                    // element, then a.b, c.d and e, so this check drops the empty one.
                    if (!scanPackage.isEmpty()) {
                        scanPackageIndex.put(scanPackage, file);
                    }
                }
            }
            resources.add(file);
        } catch (SAXException e) {
            // Unparseable files are skipped
        } catch (ParserConfigurationException | IOException e) {
            // Unreadable files are skipped
        }
    }

    public final boolean isIndexed(Class<?> clazz, boolean querySpringRepository) {
        // A name match wins outright; otherwise, only when querySpringRepository is set, the class
        // name must start with a package plus a dot and the filter must accept it, so package
        // com.a covers com.a.B and com.a.x.C but not com.ab.C.
        return classIndex.containsKey(clazz.getName())
                || (querySpringRepository && scanPackageIndex.keySet().stream()
                .anyMatch(packageName ->
                        clazz.getName().startsWith(packageName + ".")
                                && filter.isComponent(clazz)));
    }

    public final LinkedHashSet<XmlResource> select(List<String> listBeans, String className) {
        // The LinkedHashSet keeps each file at its first insertion point, so re-adding never moves
        // it: if c.xml declares className and listBeans is [svc], the result lists the settings
        // files matching the name pattern, then c.xml, then files whose bare name contains svc
        // such as svc-beans.xml (an empty string would match every file), then the
        // transactionManager file, then all others.
        LinkedHashSet<XmlResource> selectedResources = new LinkedHashSet<>();

        // Diffblue settings files first.
        resources.stream()
                .filter(xml -> xml.fileName().matches(".*[Dd]iffblue.*"))
                .sorted(Comparator.comparing(XmlResource::toString))
                .forEach(selectedResources::add);

        // Exact match against the names taken from bean class attributes.
        XmlResource res = classIndex.get(className);
        if (res != null) {
            selectedResources.add(res);
        }

        // Files whose names contain any of the given names.
        resources.stream()
                .filter(xml -> listBeans.stream().anyMatch(name -> xml.fileName().contains(name)))
                .sorted(Comparator.comparing(XmlResource::toString))
                .forEach(selectedResources::add);

        // The file declaring the transactionManager bean.
        res = idIndex.get("transactionManager");
        if (res != null) {
            selectedResources.add(res);
        }

        // Then all remaining files.
        selectedResources.addAll(resources);
        // Holds every parsed file exactly once, since the final addAll brings in files matching no
        // rule above.
        return selectedResources;
    }

    private static String resourcePath(Map.Entry<String, XmlResource> xmlFileEntry) {
        return xmlFileEntry.getValue().unixPath();
    }

    // A resource available on a particular classpath root
    static final class XmlResource {
        /**
         * The classpath root the file was found under; relative is its path from there, and
         * root.resolve(relative) is what indexFile parses.
         */
        final Path root;
        final Path relative;

        XmlResource(Path root, Path relative) {
            this.root = root;
            this.relative = relative;
        }

        /**
         * @return a unix style path to this file, relative to the classpath root, with a leading slash
         */
        public final String unixPath() {
            // On Windows a relative path META-INF\beans.xml becomes /META-INF/beans.xml.
            return "/" + FilenameUtils.separatorsToUnix(relative.toString());
        }

        public final String fileName() {
            // Last path element only, so the name filters in select ignore directory names.
            return relative.getFileName().toString();
        }

        @Override
        public final String toString() {
            // Root plus unix path, e.g. /app/classes:/spring/app.xml; select also sorts by this
            // string.
            return root + ":" + unixPath();
        }
    }
}
