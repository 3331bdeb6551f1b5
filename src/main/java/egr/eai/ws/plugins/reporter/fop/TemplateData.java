/*
 * Binds the <data> root element to a list of <appdata> entries, each a TemplateAppData.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.NONE)
public class TemplateData {

    /**
     * Nothing here initializes the list, so getAppDataList can return null. Entries are not
     * validated here; isValid on each entry does that.
     */
    @XmlElement(name = "appdata")
    private List<TemplateAppData> appDataList;

    public TemplateData() {
    }

    public TemplateData(List<TemplateAppData> appDataList) {
        this.appDataList = appDataList;
    }

    public List<TemplateAppData> getAppDataList() {
        return appDataList;
    }

    public void setAppDataList(List<TemplateAppData> appDataList) {
        this.appDataList = appDataList;
    }
}
