/*
 * Runs against the full Spring context to check that inserts and updates through ArticleMapper
 * fill timestamps and user fields from the current Sa-Token login. It also checks that the version
 * and logic-delete columns take effect. The first test logs in twice inside one mock context, so
 * the creator stays fixed while the updater changes. The second test runs with no login at all.
 */
package top.alvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class AuditFillTest {

    @Autowired
    private ArticleMapper mapper;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void fillsAuditFieldsFromSaTokenLogin() {
        // StpUtil needs a request context; the mock context supplies one so that login and the
        // fill logic can read the login id.
        SaTokenContextMockUtil.setMockContext(() -> {
            StpUtil.login("alice");
            Article article = new Article();
            article.setTitle("审计");
            mapper.insert(article);
            Article saved = mapper.selectOneById(article.getId());
            assertNotNull(saved.getCreateTime());
            assertNotNull(saved.getUpdateTime());
            assertEquals("alice", saved.getCreateBy());
            assertEquals("alice", saved.getUpdateBy());

            StpUtil.login("bob");
            // Setting updateTime to a fixed past timestamp shows that the update overwrites it
            // rather than keeping the value sent.
            saved.setUpdateTime(LocalDateTime.of(2000, 1, 1, 0, 0));
            mapper.update(saved);
            Article updated = mapper.selectOneById(article.getId());
            assertTrue(updated.getUpdateTime().isAfter(LocalDateTime.of(2000, 1, 1, 0, 0)));
            assertEquals("bob", updated.getUpdateBy());
            assertEquals("alice", updated.getCreateBy());
        });
    }

    @Test
    void insertsWithoutLoginAndHonoursVersionAndLogicDelete() {
        // With no login the timestamps are still filled, but createBy stays null.
        Article article = new Article();
        article.setTitle("未登录");
        mapper.insert(article);
        Article saved = mapper.selectOneById(article.getId());
        assertNotNull(saved.getCreateTime());
        assertNull(saved.getCreateBy());

        // Reading the row twice gives two copies with the same version. After the first update
        // bumps the version, the second copy's update matches no row and returns 0.
        Article stale = mapper.selectOneById(article.getId());
        saved.setTitle("新标题");
        assertEquals(1, mapper.update(saved));
        stale.setTitle("过期版本");
        assertEquals(0, mapper.update(stale));
        assertEquals("新标题", mapper.selectOneById(article.getId()).getTitle());

        // The row is only flagged, so a mapper read returns null while plain JDBC still sees
        // is_deleted set to 1.
        mapper.deleteById(article.getId());
        assertNull(mapper.selectOneById(article.getId()));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT is_deleted FROM article WHERE id = ?", Integer.class, article.getId()));
    }
}
