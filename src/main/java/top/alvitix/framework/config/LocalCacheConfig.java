/*
 * Supplies one shared Caffeine cache of String keys to Object values with size and time limits and
 * hit statistics.
 */
package top.alvitix.framework.config;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LocalCacheConfig {
    @Bean
    public Cache<String, Object> localCache() {
        // With both expiry rules set, an entry goes at whichever comes first: read every minute,
        // it still expires ten minutes after writing.
        return Caffeine.newBuilder()
                .maximumSize(10000) // 最大缓存数量
                .expireAfterWrite(Duration.ofMinutes(10)) // 写入后10分钟过期
                .expireAfterAccess(Duration.ofMinutes(5))  // 访问后5分钟过期
                .recordStats() // 开启统计
                .build();
    }
}
