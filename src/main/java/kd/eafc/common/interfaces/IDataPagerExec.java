package kd.eafc.common.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Handles one page of a list that DataPagerExecHelper splits.
 */
public interface IDataPagerExec<T> {

    void pageProvideList(List<T> list, Map<String, Object> params, int start, int end);
}
