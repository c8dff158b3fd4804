/*
 * One ad placement from the init config: its id, type and model (0 interactive, 1 offer wall,
 * 2 GSpace), the page link, impression and click urls, the banner template (tml), load interval
 * (fi), show cap (fc shows per fu hours), whether back closes it, and pt (1 = the page is loaded
 * ahead of the show). The setters chain, as InitManager builds it; originalData keeps the raw JSON.
 */
package com.dorrezo.space.model;

public class Placement {
    private String id;
    private int type;
    private int model;
    private String link;
    private String impr;
    private String click;
    private String tml;
    private int fi;
    private int fc;
    private int fu;
    private boolean allowBack;
    private int pt;
    private String originalData;

    public String getId() { return id; }
    public int getType() { return type; }
    public int getModel() { return model; }
    public String getLink() { return link; }
    public String getImpr() { return impr; }
    public String getClick() { return click; }
    public String getTml() { return tml; }
    public int getFi() { return fi; }
    public int getFc() { return fc; }
    public int getFu() { return fu; }
    public boolean getAllowBack() { return allowBack; }
    public int getPt() { return pt; }
    public String getOriginalData() { return originalData; }

    /** A placement whose page is loaded ahead of the show. */
    public boolean isPreLoad() { return pt == 1; }

    public Placement setId(String id) { this.id = id; return this; }
    public Placement setType(int type) { this.type = type; return this; }
    public Placement setModel(int model) { this.model = model; return this; }
    public Placement setLink(String link) { this.link = link; return this; }
    public Placement setImpr(String impr) { this.impr = impr; return this; }
    public Placement setClick(String click) { this.click = click; return this; }
    public Placement setTml(String tml) { this.tml = tml; return this; }
    public Placement setFi(int fi) { this.fi = fi; return this; }
    public Placement setFc(int fc) { this.fc = fc; return this; }
    public Placement setFu(int fu) { this.fu = fu; return this; }
    public Placement setAllowBack(boolean allowBack) { this.allowBack = allowBack; return this; }
    public Placement setPt(int pt) { this.pt = pt; return this; }
    public Placement setOriginalData(String originalData) { this.originalData = originalData; return this; }
}
