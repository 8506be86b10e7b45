/*
 * Nutz Pager that can replace the page-derived offset with an absolute one, and that carries a
 * result list for the caller.
 */
package alnenex.common.base;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.nutz.dao.pager.Pager;

/**
 * 分页：可按自定义偏移量分页(useOffSet)，并携带结果列表
 */
@Getter
@Setter
public class BasePage extends Pager {

    private static final long serialVersionUID = 1L;

    private int cusOffset;

    private Boolean useOffSet = false;

    @SuppressWarnings("rawtypes")
    private List list;

    public BasePage() {
        super();
    }

    public BasePage(int pageNo, int pageSize) {
        super(pageNo, pageSize);
    }

    @Override
    public int getOffset() {
        // Boolean.TRUE.equals treats a null useOffSet, which the setter allows, as false.
        return Boolean.TRUE.equals(useOffSet) ? cusOffset : super.getOffset();
    }
}
