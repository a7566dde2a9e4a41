package com.galdalio.clash.entity

/**
 * ordinal follows declaration order, so reordering entries changes any saved ordinal.
 */
enum class ProxyMode {
    /**
     * pac 模式，只代理用户配置的域名
     */
    PAC,
    /**
     * 全局模式
     */
    GLOBAL,
    /**
     * 分应用代理
     */
    PACKAGE,
}
