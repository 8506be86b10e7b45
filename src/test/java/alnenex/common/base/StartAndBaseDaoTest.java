/*
 * Checks, after TestBox.init, that startup leaves the settings file, the database file and the
 * listed tables. It also checks that saving settings after a reload does not bring back a key
 * removed from the file. Finally it checks that UserAliasDao's save, select, update, count, paging
 * and delete work against that database. The dao is fetched once in the @BeforeAll method and
 * shared by the tests.
 */
package alnenex.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.utils.PortUtils;
import alnenex.pub.modules.sys.dao.UserAliasDao;
import alnenex.pub.modules.sys.entity.UserAliasEntity;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;

class StartAndBaseDaoTest {

    static UserAliasDao dao;

    @BeforeAll
    static void start() {
        TestBox.init();
        dao = IocBeanManager.ioc.get(UserAliasDao.class);
    }

    @Test
    void startLeavesSettingsDatabaseAndTables() {
        assertTrue(new File("config/alnenex.cfg").isFile());
        assertTrue(new File("config/alnenex_pub.db").isFile());
        Dao nutzDao = IocBeanManager.ioc.get(Dao.class, "dao");
        for (String table : new String[]{"sys_user", "sys_user_token", "file_info", "album", "file_label", "pub_group_auth", "contact_bak_data"}) {
            assertTrue(nutzDao.exists(table), table);
        }
        assertNotNull(dao);
    }

    @Test
    void settingsReloadedAfterAKeyLeftTheFileAreSaved() {
        PropertyHelper.updateProperties("remindDay", "7");
        File cfg = new File("config/alnenex.cfg");
        // Strips the remindDay line straight from the file; the (?m) flag lets ^ and $ match at
        // each line, leaving an empty line behind.
        FileUtil.writeUtf8String(FileUtil.readUtf8String(cfg).replaceAll("(?m)^remindDay=.*$", ""), cfg);
        PortUtils.defaultPortCheck(); // reloads the file, as the start does
        // Saving another key rewrites the file from what was reloaded, so remindDay must stay
        // absent; the colon in the value is written escaped as \:, as Properties does when
        // storing.
        PropertyHelper.updateProperties("payUrl", "http://127.0.0.1/pay");
        String saved = FileUtil.readUtf8String(cfg);
        assertTrue(saved.contains("payUrl=http\\://127.0.0.1/pay") && !saved.contains("remindDay"), saved);
    }

    @Test
    void saveSelectUpdateDeleteAndPaging() {
        UserAliasEntity alias = new UserAliasEntity();
        alias.setUserId(7L);
        alias.setName("first");
        dao.save(alias);
        // save fills in the generated id and the creation date.
        assertNotNull(alias.getId());
        assertNotNull(alias.getCreateDate());

        UserAliasEntity kept = new UserAliasEntity();
        kept.setId(1000L);
        kept.setCreateDate(5L);
        kept.setUserId(7L);
        // saveIgnoreId keeps the given id 1000 and createDate 5 instead of generating them.
        dao.saveIgnoreId(kept);
        UserAliasEntity read = dao.selectById(1000L);
        assertEquals(5L, read.getCreateDate());

        alias.setName("renamed");
        dao.update(alias);
        assertEquals("renamed", dao.selectById(alias.getId()).getName());
        dao.updateProperties(Chain.make("name", "chained"), Cnd.where("id", "=", alias.getId()));
        assertEquals("chained", dao.selectByCnd(Cnd.where("user_id", "=", 7L).and("id", "=", alias.getId())).getName());

        assertEquals(2, dao.queryCount(Cnd.where("user_id", "=", 7L)));
        // No row has user_id 99, so the SQL sum yields null, which queryCountBySql is expected to
        // report as 0.
        assertEquals(0L, dao.queryCountBySql(Sqls.create("select sum(id) from sys_user_alias where user_id = 99")));
        // Offset 1 with page size 1 selects the second row in id order; the test expects it to be
        // 1000, since the first alias got a smaller generated id.
        Pager page = dao.createPagerByOffset(1, 1);
        List<Map> second = dao.queryMapBySql(Sqls.create("select id from sys_user_alias where user_id = 7 order by id"), page);
        assertEquals(1, second.size());
        assertEquals(1000L, ((Number) second.get(0).get("id")).longValue());

        dao.delete(alias);
        dao.delete(1000L);
        assertNull(dao.selectById(1000L));
        assertEquals(0, dao.queryCount(Cnd.where("user_id", "=", 7L)));
    }
}
