package com.elrivik.andersen.patternbook.logging;

/**
 * Parameters builder class for LoggingService that is intended to use parameter chain and eliminate null
 * parameters passed in LoggingService.logClientEvent.
 */
public class LoggingServiceParameterBuilder {

	private String _issueId;
	private LoggingService.ClientEvent _event;
	private String _externalErrorCode = "";
	private LoggingService.ClientEventErrorType _errorType;
	private String _integratorId = null;
	private String _articleId = null;
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;
	private LoggingService.ClientEventUnderlyingReason _reason;
	private LoggingService.ClientEventPayload _payload;

	private LoggingService _service;

	/**
	 * Creates new instance of LoggingServiceParameterBuilder with a service instance, which
	 * will be used to send the data.
	 * @param service The instance of LoggingService that will be used to send data.
	 */
	public LoggingServiceParameterBuilder(LoggingService service)
	{
		_service = service;
	}

	/**
	 * Sets issue ID, that will be sent to the logging service.
	 * @param issueId Issue ID as the string value.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setIssueId(String issueId)
	{
		_issueId = issueId;
		return this;
	}

	/**
	 * Event, that will be sent to the logging service.
	 * @param event Event parameter that will be sent.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
	{
		_event = event;
		return this;
	}

	/**
	 * External error code parameter that will be sent to the logging service.
	 * @param externalErrorCode External error code parameter as string.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode)
	{
		_externalErrorCode = externalErrorCode;
		return this;
	}

	/**
	 * ClientEventErrorType parameter that will be sent to the logging service.
	 * @param errorType ClientEventErrorType parameter that will be sent.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType)
	{
		_errorType = errorType;
		return this;
	}

	/**
	 * ArticleId parameter that will be sent to the logging service.
	 * @param articleId Article ID as string.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setArticleId(String articleId)
	{
		_articleId = articleId;
		return this;
	}

	/**
	 * ClientEventUnderlyingReason parameter that will be sent to the logging service.
	 * @param reason ClientEventUnderlyingReason parameter that will be sent.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason)
	{
		_reason = reason;
		return this;
	}

	/**
	 * Set payload instance for sending data.
	 * @param payload The payload instance sent to the logging service with the data.
	 * @return This instance for chaining.
	 */
	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
	{
		_payload = payload;
		return this;
	}

	/**
	 * Sends data using LoggingService with set parameters.
	 */
	public void send()
	{
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
	}

	/**
	 * Sends data using LoggingService. The given string will be sent as the data parameter.
	 */
	public void send(String data)
	{
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
	}
}
