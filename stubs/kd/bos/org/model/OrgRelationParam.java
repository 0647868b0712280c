// Stand-in for the host platform (kd.bos): what to ask the org service for business relations.
package kd.bos.org.model;

import java.util.List;

public class OrgRelationParam {

    private long orgId;
    private List<Long> orgIds;
    private String fromViewType;
    private String toViewType;
    /** "fromorg": answer the from-orgs of relations to the given orgs; "toorg": the to-orgs of relations from them. */
    private String directViewType;
    private boolean includeSelf;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
