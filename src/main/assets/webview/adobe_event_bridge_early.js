/* Marks every event the page cancels (preventDefault) so the event bridge can report it to the app as consumed. */
(function () {
    if (window._adobedpsMarksConsumed) {
        return;
    }
    window._adobedpsMarksConsumed = true;
    var preventDefault = Event.prototype.preventDefault;
    Event.prototype.preventDefault = function () {
        this._adobedpsConsumed = true;
        return preventDefault.apply(this, arguments);
    };
})();
