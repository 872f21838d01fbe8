/*
 * Binds the Image table to DataDao so it can be cleared; it adds no queries of its own.
 */
package com.prilavik.one.data.dal;

public class ImageDao extends DataDao {
    @Override
    protected String getTableName() {
        return "Image";
    }
}
