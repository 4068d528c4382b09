/*
 * Operation that records a purchase receipt with the entitlement service and then marks the
 * folio's entitlement type. Subscription receipts are registered on their own, and other receipts
 * against the folio id. A descriptor holding only the id and the entitlement type is then applied
 * to the folio, and the folio is persisted.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.purchasing.Product;
import com.elrivik.andersen.patternbook.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void>
{
    @Inject EntitlementService _entitlementService;

    private Folio _folio;
    private Receipt _receipt;

    protected RegisterReceipt(Folio folio, Receipt receipt)
    {
        super(true);

        _folio = folio;
        _receipt = receipt;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // The owner is set from the folio given to the constructor, after the superclass setup.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        // If either register call throws, doWork ends there and the folio is neither updated nor
        // persisted.
        if (_receipt.type == Product.Type.SUBSCRIPTION)
        {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        }
        else
        {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }

        FolioDescriptor updateDescriptor = new FolioDescriptor();
        updateDescriptor.id = _folio.getId();
        updateDescriptor.entitlementType =
                _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";

        _folio.updateWith(_key, updateDescriptor);

        try
        {
            _folio.persist();
        }
        catch (final SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    e,
                    "Error when trying to persist folio to database");
        }
    }
}
