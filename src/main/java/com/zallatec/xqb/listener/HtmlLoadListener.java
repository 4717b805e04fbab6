/*
 * Single-method callback with no arguments and no return value.
 */
package com.zallatec.xqb.listener;

/**
 * 页面框架（模板、css、js）加载完成后回调，由子类渲染页面内容。
 */
public interface HtmlLoadListener {
    void renderPage();
}
