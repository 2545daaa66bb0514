/*
 * Assigns a named field by reflection when the object's class or a superclass declares it, with
 * Hutool doing the lookup and the write. An absent field is skipped silently, and a null obj
 * throws.
 */
package top.alvitix.framework.common.utils;

import java.lang.reflect.Field;

/**
 * 反射工具类
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * 若对象（含父类）声明了该字段则赋值，否则不做任何处理
     */
    public static void setFieldIfExists(Object obj, String fieldName, Object value) {
        Field field = cn.hutool.core.util.ReflectUtil.getField(obj.getClass(), fieldName);
        if (field != null) {
            cn.hutool.core.util.ReflectUtil.setFieldValue(obj, field, value);
        }
    }
}
