/*
 * Two callback contracts: Back gets a request type and raw reply; Front adds success and fail
 * flags.
 */
package com.peltedex.blockstone;

public interface ApiResult {
    public interface Front extends ApiResult {
        void handleResult(BlockstoneAPI.RequestType requestType, boolean success, boolean fail, String res);
    }
    public interface Back extends ApiResult {
        void handleResult(BlockstoneAPI.RequestType requestType, String res);
    }
}
