package net.dorrovel.ddl.android.entity;

/**
 * 分组列表的一项（SectionListAdapter.StandardArrayAdapter 的元素类型）
 */
public class SectionListItem {
}
