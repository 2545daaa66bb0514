/*
 * Maps a row of the id_sequence table for MyBatis-Flex, holding a prefix and its counter.
 */
package top.alvitix.framework.id;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 序列记录实体（用于DB策略）
 */
@Table("id_sequence")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdSequence {
    /**
     * The prefix is the key, so each prefix has one row, and a repeated insert causes the
     * duplicate-key conflict.
     */
    @Id
    private String prefix;
    private Long counter;
}
