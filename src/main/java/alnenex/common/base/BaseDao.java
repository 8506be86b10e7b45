/*
 * Generic data access over a Nutz Dao: a subclass fixes T, the constructor resolves it into
 * entryClass, and table-level calls pass that class to the injected nutzDao, while object-level
 * calls pass the entity itself. The raw-SQL helpers install a Nutz callback on the caller's Sql,
 * attach an optional Pager, execute it, and then read the result back from that same Sql object.
 */
package alnenex.common.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Chain;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.FieldMatcher;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Entity;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;

/**
 * DAO基类，T为实体类型(取自子类的泛型参数)
 */
public class BaseDao<T> {

    /**
     * Set by the Ioc container after construction, so it is still null while the constructor runs.
     */
    @Inject
    protected Dao nutzDao;

    protected Class<T> entryClass;

    @SuppressWarnings("unchecked")
    public BaseDao() {
        // Only a runtime class that directly extends a parameterized BaseDao resolves here: FooDao
        // extends BaseDao<Foo> gives Foo, while a subclass of FooDao leaves entryClass null.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            entryClass = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
    }

    public T save(T entity) {
        return nutzDao.insert(entity);
    }

    /**
     * 保存时保留调用方设置的id
     */
    public T saveIgnoreId(T entity) {
        return nutzDao.insert(entity, FieldFilter.create(entity.getClass(), FieldMatcher.create(false)));
    }

    public T saveOrUpdate(T entity) {
        return nutzDao.insertOrUpdate(entity);
    }

    public void saveBatch(List<T> list) {
        nutzDao.fastInsert(list);
    }

    public int update(T entity) {
        return nutzDao.update(entity);
    }

    public int updateProperties(Chain chain, Condition cnd) {
        return nutzDao.update(entryClass, chain, cnd);
    }

    public int delete(long id) {
        return nutzDao.delete(entryClass, id);
    }

    public int delete(T entity) {
        return nutzDao.delete(entity);
    }

    public int clear(Condition cnd) {
        return nutzDao.clear(entryClass, cnd);
    }

    public int clear() {
        return nutzDao.clear(entryClass);
    }

    public T selectById(long id) {
        return nutzDao.fetch(entryClass, id);
    }

    public T selectByCnd(Condition cnd) {
        return nutzDao.fetch(entryClass, cnd);
    }

    public List<T> query(Condition cnd) {
        return nutzDao.query(entryClass, cnd);
    }

    public List<T> query(Condition cnd, Pager pager) {
        return nutzDao.query(entryClass, cnd, pager);
    }

    public List<T> queryAll() {
        // A null condition adds no filter, so every row is loaded at once with no paging.
        return nutzDao.query(entryClass, null);
    }

    public int queryCount(Condition cnd) {
        return nutzDao.count(entryClass, cnd);
    }

    public Pager createPager(int pageNo) {
        return createPager(pageNo, Pager.DEFAULT_PAGE_SIZE);
    }

    public Pager createPager(int pageNo, int pageSize) {
        return new BasePage(pageNo, pageSize);
    }

    /**
     * 按偏移量分页
     */
    public Pager createPagerByOffset(int offset, int pageSize) {
        // Page 1 is a placeholder, because BasePage.getOffset returns cusOffset once useOffSet is
        // on. For example, offset 25 with pageSize 10 skips 25 rows and returns the next 10.
        BasePage page = new BasePage(1, pageSize);
        page.setUseOffSet(true);
        page.setCusOffset(offset);
        return page;
    }

    public void execSQL(Sql... sqls) {
        nutzDao.execute(sqls);
    }

    /**
     * 首列的数值，空结果为0
     */
    public Long queryCountBySql(Sql sql) {
        // The callback reads the first column of the first row, and getLong yields the given
        // default when nothing came back.
        sql.setCallback(Sqls.callback.longValue());
        nutzDao.execute(sql);
        return sql.getLong(0L);
    }

    /**
     * 首列的数值，无记录为-1
     */
    public Long queryForLongBySql(Sql sql) {
        // Differs from queryCountBySql only in its default, so -1 tells a missing row apart from a
        // stored 0.
        sql.setCallback(Sqls.callback.longValue());
        nutzDao.execute(sql);
        return sql.getLong(-1L);
    }

    public List<Long> queryLongListBySql(Sql sql) {
        return queryLongListBySql(sql, null);
    }

    public List<Long> queryLongListBySql(Sql sql, Pager pager) {
        sql.setCallback(Sqls.callback.longs());
        sql.setPager(pager);
        nutzDao.execute(sql);
        // Copied into a fresh ArrayList that the caller may change freely.
        return new ArrayList<>(sql.getList(Long.class));
    }

    @SuppressWarnings("rawtypes")
    public List<Map> queryMapBySql(Sql sql, Pager pager) {
        sql.setCallback(Sqls.callback.maps());
        sql.setPager(pager);
        nutzDao.execute(sql);
        return sql.getList(Map.class);
    }

    public List<Record> queryListBySql(Sql sql, Pager pager) {
        sql.setCallback(Sqls.callback.records());
        sql.setPager(pager);
        nutzDao.execute(sql);
        return sql.getList(Record.class);
    }

    public List<T> queryEntities(Sql sql) {
        return queryEntities(sql, null);
    }

    public List<T> queryEntities(Sql sql, Pager pager) {
        // The entities callback maps rows through this entity, so it must be attached before
        // execute.
        sql.setEntity(nutzDao.getEntity(entryClass));
        sql.setCallback(Sqls.callback.entities());
        sql.setPager(pager);
        nutzDao.execute(sql);
        return sql.getList(entryClass);
    }

    public T queryEntity(Sql sql) {
        // Runs unpaged, so every returned row is mapped before the first one is taken. The result
        // is null when there is no row.
        List<T> list = queryEntities(sql);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按列名(不区分大小写)映射为无表的值对象
     */
    public <V> List<V> queryVoList(Sql sql, Class<V> voClass) {
        Entity<V> entity = nutzDao.getEntity(voClass);
        List<V> list = new ArrayList<>();
        for (Record record : queryListBySql(sql, null)) {
            list.add(entity.getObject(record));
        }
        return list;
    }

    @SuppressWarnings("rawtypes")
    public Map fetchByMap(Sql sql) {
        sql.setCallback(Sqls.callback.map());
        nutzDao.execute(sql);
        return sql.getObject(Map.class);
    }
}
