package com.brivorix.utils;

/**
 * 异步图片加载器。只有 HomeWaybillListAdapter 的一个未使用的字段声明了这个类型，图片实际由
 * net.ImageLoader 加载，所以这里没有成员。
 */
public class AsyncImageLoader {
}
