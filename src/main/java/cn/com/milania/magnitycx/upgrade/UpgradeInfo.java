/*
 * Plain holder for one version entry filled by CheckVersionTask.parseVersionInfo; fields not set
 * there keep Java defaults, so strings stay null, the code 0 and the force flag false.
 */
package cn.com.milania.magnitycx.upgrade;

public class UpgradeInfo {
    private String versionName_;
    /**
     * Compared against the installed versionCode; an upgrade is offered only when this value is
     * strictly greater.
     */
    private int versionCode_;
    private String description_;
    private String apkUrl_;
    private boolean isForceUpgrade_;

    public void setVersionName(String versionName) {
        this.versionName_ = versionName;
    }

    public String getVersionName() {
        return versionName_;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode_ = versionCode;
    }

    public int getVersionCode() {
        return versionCode_;
    }

    public void setDescription(String description) {
        this.description_ = description;
    }

    public String getDescription() {
        return description_;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl_ = apkUrl;
    }

    public String getApkUrl() {
        return apkUrl_;
    }

    public void setForceUpgrade(boolean isForceUpgrade) {
        this.isForceUpgrade_ = isForceUpgrade;
    }

    public boolean isForceUpgrade() {
        return isForceUpgrade_;
    }
}
