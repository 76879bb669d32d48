package app.list;

import items.ChildItem;
import items.FooterItem;
import items.GroupItem;

/**
 * RecyclerView数据源封装
 */
public interface ItemProvider {

    /**
     * RecyclerView视图索引
     * 获取数据类型
     * @param viewIndex 列表索引
     * @return 数据类型
     */
    int getViewType(int viewIndex);

    /**
     * Group, child and footer lookups each take their own index, not the view index passed to
     * getViewType.
     */
    GroupItem getGroup(int groupIndex);

    ChildItem getChild(int childIndex);

    FooterItem getFooter(int footerIndex);

    /**
     * RecyclerView视图索引
     * 获取标题 + 组件 + 页脚 总和数量
     */
    int getCount();

}
