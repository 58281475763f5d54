package kd.eafc.common.util;

import java.util.List;
import java.util.Map;

import kd.eafc.common.interfaces.IDataPagerExec;

/**
 * Splits a list into pages of pageSize and hands them to an IDataPagerExec in order, with each
 * page's start and end positions; 2,350 items give 0-1000, 1000-2000 and 2000-2350.
 */
public class DataPagerExecHelper<T> {

    private final List<T> list;

    private final int pageSize;

    private final Map<String, Object> params;

    public DataPagerExecHelper(List<T> list, int pageSize, Map<String, Object> params) {
        this.list = list;
        this.pageSize = pageSize;
        this.params = params;
    }

    public void execProvidePager(IDataPagerExec<T> exec) {
        for (int start = 0; start < list.size(); start += pageSize) {
            int end = Math.min(start + pageSize, list.size());
            exec.pageProvideList(list.subList(start, end), params, start, end);
        }
    }
}
