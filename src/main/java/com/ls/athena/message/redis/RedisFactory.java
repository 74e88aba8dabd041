/*
 * Looks up, on every call, the RedisFactoryImpl registered under factoryName and passes pool
 * acquisition and release to it, throwing a RuntimeException when no factory of that name is
 * registered.
 */
package com.ls.athena.message.redis;

import redis.clients.jedis.JedisPool;

public class RedisFactory {
    private String factoryName = null;
    public RedisFactory(String factoryName){
        this.factoryName = factoryName;
    }
    private RedisFactoryImpl getFactoryImpl(){
        RedisFactoryImpl impl = RedisFactoryImpl.getInstance(factoryName);
        if(impl==null) {
            throw new RuntimeException("找不到redis工厂配置，工厂名称："+factoryName);
        }
        return impl;
    }

    public JedisPool getJedisClient(String jndi) {
        return getFactoryImpl().getJedisClient(jndi);
    }

    public void releaseJedisClient(String jndi) {
        getFactoryImpl().releaseJedisClient(jndi);
    }

}
