/*
 * Loads a key-to-text map from a separate XML file and substitutes it into displayed strings. The
 * constructor reads the config children and resolves the mapping file beside the currently open
 * file, if any. It then fills the map at once. For each selected entry, the attribute named by
 * mappingKey is the key and the attribute named by mappingValue is the replacement. replace
 * rewrites every occurrence of prefix+key+suffix with the mapped value.
 */
package xmltool.rules.extended;

import com.obtavio.misc.Pair;
import com.obtavio.misc.PathStepsXml;
import com.obtavio.xml.misc.XmlUtilsCommon;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.misc.RcpStuff;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;

/**
 * Replaces text in view by text from elsewhere.
 *
 */
public class ReplacementsConfig {
    Operator o;
    String mappingSource;
    String mappingPath;
    String mappingKey;
    String mappingValue;
    String mappingPrefix;
    String mappingSuffix;
    Map<String, String> replacements = new HashMap<String, String>();

    /**
     * Constructor
     *
     * <replacementConfig>
     * <mappingSource>doculang.xml</mappingSource>
       <mappingPath>edoclang</mappingPath>
       <mappingKey>id</mappingKey>
       <mappingValue>en</mappingValue>
       <mappingPrefix></mappingPrefix>
       <mappingSuffix></mappingSuffix>
     *
     * mappingSource is resolved relative to the dir of the current file.
     *
     * @param replacementConfig
     */
    public ReplacementsConfig(Operator o, Element replacementConfig) {
        this.o = o;
        this.mappingSource = XmlUtilsCommon.getChildValue(replacementConfig, "mappingSource");
        // With no open file the source stays as written, so a relative name is resolved by File
        // against the working directory.
        if (this.o.file != null) {
            // only set if there is a file
            File fileDir = new File(this.o.file.getAbsolutePath());
            // Example: current file /docs/a.xml and source doculang.xml give /docs/doculang.xml.
            fileDir = fileDir.getParentFile();
            fileDir = new File(fileDir, mappingSource);
            this.mappingSource = fileDir.getAbsolutePath();
        }
        this.mappingPath = XmlUtilsCommon.getChildValue(replacementConfig, "mappingPath");
        this.mappingKey = XmlUtilsCommon.getChildValue(replacementConfig, "mappingKey");
        this.mappingValue = XmlUtilsCommon.getChildValue(replacementConfig, "mappingValue");
        this.mappingPrefix = XmlUtilsCommon.getChildValue(replacementConfig, "mappingPrefix");
        this.mappingSuffix = XmlUtilsCommon.getChildValue(replacementConfig, "mappingSuffix");
        fillReplacements();
    }

    private void fillReplacements() {
        File file = new File(mappingSource);
        Pair<String, Document> pair = null;
        try {
            pair = XmlUtils.readFile(file);
        }
        catch (Exception e) {
            // A read failure is shown to the user and leaves the map empty instead of propagating.
            RcpStuff.showGenericError(o, e);
        }
        if (pair == null || pair.second == null)
            return;
        PathStepsXml ps = new PathStepsXml(this.mappingPath);
        // The last step is taken as the entry element name, and the remaining steps locate their
        // parent.
        String lastStepName = ps.getLastStepName();
        // Remove last step
        ps.pop();
        Element parent = ps.getElementForDocument(pair.second);
        List<Element> children = XmlUtils.getChildrenUseNamespace(parent, lastStepName);
        for (Element current : children) {
            String key = XmlUtils.getAttributeValue(current, mappingKey);
            String value = XmlUtils.getAttributeValue(current, mappingValue);
            // Entries lacking the key attribute are skipped. A later duplicate key overwrites an
            // earlier one.
            if (key != null)
                this.replacements.put(key, value);
        }
    }

    public String replace (String original) {
        String result = original;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Example: prefix "${", suffix "}", key lang and value English turn "Use ${lang}" into
            // "Use English". Entries are applied in HashMap order.
            result = Utils.replaceAllNoRegex(result, this.mappingPrefix+entry.getKey()+this.mappingSuffix, entry.getValue());
        }
        return result;
    }
}
