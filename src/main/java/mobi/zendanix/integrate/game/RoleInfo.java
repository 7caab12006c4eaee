/*
 * Plain mutable bean that carries a game role's profile as strings; every getter returns the field
 * as last set, or null until it is set, with no checks or conversion.
 */
package mobi.zendanix.integrate.game;

/**
 * 角色信息
 * 
 */
public class RoleInfo {
	/**
	 * VIP tier and level are kept as strings, so any numeric comparison needs parsing by the
	 * caller.
	 */
	private String vip; // 角色VIP
	private String level; // 角色等级
	private String roleName; // 角色名称
	private String roleId; // 角色ID
	private String area; // 区服名称
	/**
	 * The area id and area name are separate fields, and nothing here keeps them consistent with
	 * each other.
	 */
	private String areaId; // 区服ID
	private String sociaty; // 帮派
	private String extInfo; // 其他信息

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getSociaty() {
		return sociaty;
	}

	public void setSociaty(String sociaty) {
		this.sociaty = sociaty;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

}
