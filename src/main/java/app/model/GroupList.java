/*
 * Wrapper whose only field is a list of groups, null until assigned.
 */
package app.model;

import java.util.List;

/**
 * 群列表对象
 */
public class GroupList {
	public List<GroupInfo> groups;
}
