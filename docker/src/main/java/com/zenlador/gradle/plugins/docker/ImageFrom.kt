package com.zenlador.gradle.plugins.docker

object ImageFrom {
    /**
     * Maps a Docker Hub library image name to its mirror path.
     */
    fun fromDaoCloud(image: String): String {
        return "m.daocloud.io/docker.io/library/$image"
    }
}
