/*
 * MyBatis-Flex mapper giving the tests basic CRUD over Article rows.
 */
package top.alvitix;

import com.mybatisflex.core.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ArticleMapper extends BaseMapper<Article> {
}
