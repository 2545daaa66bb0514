package top.alvitix;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 示例应用自己的实体，用于验证审计填充、逻辑删除与乐观锁
 */
@Data
@Table("article")
public class Article {
    @Id(keyType = KeyType.Auto)
    private Long id;
    private String title;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private String createBy;
    private String updateBy;
    /**
     * Logic-delete flag. deleteById sets it to 1 and leaves the row in the table.
     */
    private Integer isDeleted;
    /**
     * Optimistic-lock version. An update carrying an older value matches no row and returns 0.
     */
    private Integer version;
}
