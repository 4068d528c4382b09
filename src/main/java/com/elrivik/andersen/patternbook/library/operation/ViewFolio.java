/*
 * Operation that opens one folio through the injected FolioOpenController, with that folio as its
 * owner; the controller is null until ViewFolio$$InjectAdapter has injected members.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.library.FolioOpenController;
import com.elrivik.andersen.patternbook.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void> {
    // DI
    @Inject FolioOpenController _folioOpenController;

    Folio _folio;

    protected ViewFolio(Folio folio) {
        // Passes false to Operation, where Subscribe passes true.
        super(false);
        _folio = folio;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Set our owner to the folio model
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        _folioOpenController.openFolio(_folio);
    }
}
