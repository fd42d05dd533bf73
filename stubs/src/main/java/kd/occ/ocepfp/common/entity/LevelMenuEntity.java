// Stand-in for the portal framework's tree menu node (kd.occ.ocepfp): one node of a level menu.
package kd.occ.ocepfp.common.entity;

import java.util.List;

public class LevelMenuEntity {
    private String id;
    private String key;
    private String name;
    private String parent;
    private String level;
    private String icon;
    private List<LevelMenuEntity> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<LevelMenuEntity> getChildren() {
        return children;
    }

    public void setChildren(List<LevelMenuEntity> children) {
        this.children = children;
    }
}
