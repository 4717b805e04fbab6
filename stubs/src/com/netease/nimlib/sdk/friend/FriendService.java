// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.model.AddFriendData;

/** Friends (NIMClient.getService(FriendService.class)). */
public interface FriendService {
    /** DIRECT_ADD makes the account a friend at once; VERIFY_REQUEST only sends the request. */
    InvocationFuture<Void> addFriend(AddFriendData data);

    /** Answers an add-friend request; agree makes the account a friend. */
    InvocationFuture<Void> ackAddFriendRequest(String account, boolean agree);

    boolean isMyFriend(String account);
}
