package top.alvitix.framework.id;

import com.mybatisflex.core.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * ID序列Mapper接口
 * 基于MyBatis Flex框架，提供ID序列的数据访问操作
 */
@Mapper
public interface IdSequenceMapper extends BaseMapper<IdSequence> {

    /**
     * 更新序列计数器并将新值记录到LAST_INSERT_ID
     * 实现逻辑（SQL）：UPDATE id_sequence SET counter = LAST_INSERT_ID(counter + 1) WHERE prefix=?
     * 注意：新值需要配合 selectLastInsertId() 获取
     *
     * @param prefix 序列前缀
     * @return 受影响的行数（1表示更新成功，0表示记录不存在）
     */
    @Update("UPDATE id_sequence SET counter = LAST_INSERT_ID(counter + 1) WHERE prefix = #{prefix}")
    int updateAndReturnWithLastInsertId(@Param("prefix") String prefix);

    /**
     * 初始化序列记录
     * 实现逻辑（SQL）：INSERT INTO id_sequence(prefix, counter) VALUES(?, 1)
     * 注意：初始计数器值为 1
     *
     * @param prefix 序列前缀
     */
    @Insert("INSERT INTO id_sequence(prefix, counter) VALUES(#{prefix}, 1)")
    void insertInit(@Param("prefix") String prefix);

    /**
     * 获取最后插入ID（LAST_INSERT_ID）
     * 实现逻辑（SQL）：SELECT LAST_INSERT_ID()
     * 注意：需与设置LAST_INSERT_ID的语句在同一连接中执行
     *
     * @return 最后记录的序列值
     */
    @Select("SELECT LAST_INSERT_ID()")
    Long selectLastInsertId();

    /**
     * 查询序列值
     * 实现逻辑（SQL）：SELECT counter FROM id_sequence WHERE prefix=?
     *
     * @param prefix 序列前缀
     * @return 当前计数器值，如果不存在返回null
     */
    @Select("SELECT counter FROM id_sequence WHERE prefix = #{prefix}")
    Long selectCounter(@Param("prefix") String prefix);

    /**
     * 检查序列前缀是否存在
     * 实现逻辑（SQL）：SELECT COUNT(1) FROM id_sequence WHERE prefix=?
     *
     * @param prefix 序列前缀
     * @return 如果存在返回true，否则返回false
     */
    @Select("SELECT COUNT(1) FROM id_sequence WHERE prefix = #{prefix}")
    boolean existsByPrefix(@Param("prefix") String prefix);

    /**
     * 获取所有序列列表
     * 实现逻辑（SQL）：SELECT prefix, counter FROM id_sequence
     *
     * @return 序列列表
     */
    @Select("SELECT prefix, counter FROM id_sequence")
    List<IdSequence> selectList();
}
