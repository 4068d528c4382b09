/*
 * Reads the Folio.xml in an article's root directory, parsed with the folio's binding direction,
 * and applies the resulting ArticleDescriptor to the article with the operation's modification
 * key, then logs the parsed id.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;

import java.io.File;

import javax.inject.Inject;

/**
 * Reads an installed article's own Folio.xml into the Article. Run synchronously by FolioParse.
 */
public class ArticleParse extends Operation<Void>
{
	@Inject FolioXmlReader _folioXmlReader;
	@Inject StreamFactory _streamFactory;

	private final Article _article;
	private final boolean _populateRelationships;

	ArticleParse(Article article, boolean populateRelationships)
	{
		super(true);
		_article = article;
		_populateRelationships = populateRelationships;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Ties the operation to the article it parses.
		setOwner(_article);
	}

	@Override
	protected void doWork() throws Throwable
	{
		final File root = _article.getRoot();
		final File folioXml = new File(root, "Folio.xml");

		ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(
				_streamFactory.createFileInputStream(folioXml), root, _article.getFolio().isRightBinding());

		// A Folio.xml without an id takes the article's own id, so the descriptor still names this
		// article.
		if (descriptor.id == null)
		{
			descriptor.id = _article.getId();
		}
		if (!_populateRelationships)
		{
			// keep the section the folio's manifest gave the article
			descriptor.section = null;
		}

		_article.updateWith(_key, descriptor);
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Parsed article %s", _article.getId());
	}
}
