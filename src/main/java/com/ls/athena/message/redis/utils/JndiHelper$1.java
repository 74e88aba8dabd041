package com.ls.athena.message.redis.utils;

/**
 * Holds no fields or methods.
 */
class JndiHelper$1 {
}
