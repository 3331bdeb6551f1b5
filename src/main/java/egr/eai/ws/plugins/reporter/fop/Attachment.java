/*
 * Binds an <attachment> element to a PDF path with optional position, lang and key attributes,
 * read through getters that fill in defaults for blank values. Position resolves to prepend or
 * append, lang falls back to default, and key falls back to the path. Equality and hashing,
 * however, use only the stored key.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "attachment")
@XmlAccessorType(XmlAccessType.NONE)
public class Attachment {

    /**
     * Compared case-sensitively, so any other position text, such as Prepend, counts as append.
     */
    public static final String PREPEND = "prepend";
    public static final String APPEND = "append";

    @XmlAttribute(name = "position")
    private String position;

    @XmlAttribute(name = "lang")
    private String lang;

    @XmlAttribute(name = "key")
    private String key;

    @XmlValue
    private String path;

    public Attachment() {
    }

    public Attachment(String position, String lang, String key, String path) {
        this.position = position;
        this.lang = lang;
        this.key = key;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns prepend only for the exact string prepend; null, blank or any other value yields
     * append, so top gives append.
     */
    public String getPosition() {
        if (StringUtils.isBlank(position)) {
            return APPEND;
        } else {
            final String result;
            switch (position) {
                case PREPEND:
                    result = PREPEND;
                    break;
                default:
                    result = APPEND;
                    break;
            }
            return result;
        }
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Reads the raw field and agrees with getPosition: only the exact value prepend is true.
     */
    public boolean prepend() {
        return PREPEND.equals(position);
    }

    public boolean append() {
        return !prepend();
    }

    public String getLang() {
        if (StringUtils.isBlank(lang)) {
            return "default";
        } else {
            return lang;
        }
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * With no key set, the path serves as the key: a blank key and path a.pdf return a.pdf.
     */
    public String getKey() {
        if (StringUtils.isBlank(key)) {
            return path;
        } else {
            return key;
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Hash and equality read the stored key field rather than getKey, so two attachments with no
     * key are equal even when their paths differ.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + Objects.hashCode(this.key);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Attachment other = (Attachment) obj;
        return Objects.equals(this.key, other.key);
    }
}
