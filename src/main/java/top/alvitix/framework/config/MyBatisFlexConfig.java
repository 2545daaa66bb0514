/*
 * Sets MyBatis-Flex global behaviour at startup: SQL audit messages printed to the console,
 * integer logical deletion on the is_deleted column, optimistic locking on a version column and no
 * banner. It also registers insert and update listeners that stamp entities with times and the
 * current username before they are written.
 */
package top.alvitix.framework.config;

import com.mybatisflex.annotation.InsertListener;
import com.mybatisflex.annotation.UpdateListener;
import com.mybatisflex.core.FlexConsts;
import com.mybatisflex.core.FlexGlobalConfig;
import com.mybatisflex.core.audit.AuditManager;
import com.mybatisflex.core.audit.ConsoleMessageCollector;
import com.mybatisflex.core.logicdelete.LogicDeleteProcessor;
import com.mybatisflex.core.logicdelete.impl.IntegerLogicDeleteProcessor;
import com.mybatisflex.spring.boot.MyBatisFlexCustomizer;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.alvitix.framework.common.utils.ReflectUtil;
import top.alvitix.framework.sa.GlobalUserHolder;

@Slf4j
@Configuration
public class MyBatisFlexConfig implements MyBatisFlexCustomizer {

    @Bean
    public LogicDeleteProcessor logicDeleteProcessor() {
        // Integer processor pairs with the normal and deleted values set in customize().
        return new IntegerLogicDeleteProcessor();
    }

    @Override
    public void customize(FlexGlobalConfig globalConfig) {
        AuditManager.setMessageCollector(new ConsoleMessageCollector());
        AuditManager.setAuditEnable(true);
        globalConfig.setNormalValueOfLogicDelete(FlexConsts.LOGIC_DELETE_NORMAL);
        globalConfig.setDeletedValueOfLogicDelete(FlexConsts.LOGIC_DELETE_DELETED);
        // Registered against Object.class so the listeners cover every entity type.
        globalConfig.registerInsertListener(mybatisInsertListener(), Object.class);
        globalConfig.registerUpdateListener(mybatisUpdateListener(), Object.class);
        // Entities with a version column get optimistic-lock checks on update.
        globalConfig.setVersionColumn("version");
        globalConfig.setLogicDeleteColumn("is_deleted");
        globalConfig.setPrintBanner(false);
    }

    /**
     * 时间自动填充
     */
    private InsertListener mybatisInsertListener() {
        return obj -> {
            if (obj == null) {
                return;
            }
            // Each field is filled only on entities that have it; createTime and updateTime come
            // from two separate now() calls.
            ReflectUtil.setFieldIfExists(obj, "createTime", LocalDateTime.now());
            ReflectUtil.setFieldIfExists(obj, "updateTime", LocalDateTime.now());

            // A failed user lookup is logged and swallowed, so the insert still proceeds with only
            // the time fields set.
            try {
                String username = GlobalUserHolder.getUsername();

                // Blank or missing usernames leave createBy and updateBy untouched.
                if (StringUtils.isNotBlank(username)) {
                    ReflectUtil.setFieldIfExists(obj, "createBy", username);
                    ReflectUtil.setFieldIfExists(obj, "updateBy", username);
                }
            } catch (Exception e) {
                log.error("获取当前登录用户失败", e);
            }
        };
    }

    /**
     * 更新时间
     */
    private UpdateListener mybatisUpdateListener() {
        return obj -> {
            if (obj == null) {
                return;
            }
            // Only the update fields change here, so createTime and createBy keep their inserted
            // values.
            ReflectUtil.setFieldIfExists(obj, "updateTime", LocalDateTime.now());

            try {
                String username = GlobalUserHolder.getUsername();
                if (StringUtils.isNotBlank(username)) {
                    ReflectUtil.setFieldIfExists(obj, "updateBy", username);
                }
            } catch (Exception e) {
                log.error("获取当前登录用户失败", e);
            }
        };
    }
}
