// Stand-in for the Amazon in-app purchasing SDK's answer to a purchase updates (receipts) request.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String _requestId;
    private final String _userId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;
    private final Offset _offset;
    private final boolean _isMore;

    public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset, boolean isMore)
    {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipts = receipts;
        _offset = offset;
        _isMore = isMore;
    }

    public String getRequestId() { return _requestId; }

    public String getUserId() { return _userId; }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return _status; }

    /**
     * The SDK's response also reports revoked SKUs; this stub has no getRevokedSkus, so
     * revocations cannot be represented.
     */
    public Set<Receipt> getReceipts() { return _receipts; }

    /** Where the next request continues when isMore() is true. */
    public Offset getOffset() { return _offset; }

    public boolean isMore() { return _isMore; }
}
