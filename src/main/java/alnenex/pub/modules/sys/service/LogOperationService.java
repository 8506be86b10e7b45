/*
 * Pages through operation log records in two ways. One takes a single date-range string split by
 * StringUtils.getDateRange and returns the raw row list. The other takes explicit dates and
 * keywords, runs a count query first and returns a filled BasePage.
 */
package alnenex.pub.modules.sys.service;

import alnenex.common.base.BasePage;
import alnenex.common.base.BaseService;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.StringUtils;
import alnenex.pub.modules.sys.dao.LogOperationDao;
import alnenex.pub.modules.sys.entity.LogOperationEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class LogOperationService extends BaseService<LogOperationDao, LogOperationEntity> {


    public ResultMsg  findPage(String stEnd, LogOperationEntity entity, Pager pager) {

        // Index 0 is used as the range start and index 1 as the end.
        String[] stEnds = StringUtils.getDateRange(stEnd);

        List<Map> list = baseDao.findPage(stEnds[0], stEnds[1], entity, pager);

        return ResultMsg.success(list);


    }

    public ResultMsg findPage(String startDate,String endDate,String keywords,BasePage page) {

        Integer cnt = baseDao.queryListCount(startDate,endDate,keywords);
        page.setRecordCount(cnt);

        // With zero matches the page is returned with only its count set, and the row query is
        // skipped.
        if( cnt==0){
            return ResultMsg.success(page);
        }
        List<Map> list = baseDao.findByPage(startDate,endDate,keywords,page);
         page.setList(list);

        return ResultMsg.success(page);


    }

}
