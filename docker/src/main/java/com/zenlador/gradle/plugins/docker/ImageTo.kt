/*
 * Builds a full image reference string for a regional registry host from region, namespace,
 * repository and tag.
 */
package com.zenlador.gradle.plugins.docker

object ImageTo {

    /**
     * Example: toAliCloud("cn-x", "ns", "app", "1") gives registry.cn-x.aliyuncs.com/ns/app:1.
     */
    fun toAliCloud(region: String, namespace: String, repo: String, tag: String): String {
        // Parts are joined as given without checks, so an empty tag leaves the reference ending in
        // a colon.
        return "registry.$region.aliyuncs.com/$namespace/$repo:$tag"
    }
}
