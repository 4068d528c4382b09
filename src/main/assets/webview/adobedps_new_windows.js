/* Sends window.open calls and target=_blank link clicks to the app (_adobedps_native_overlay.openInNewWindow) instead of this view. */
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedpsNewWindows) {
        return;
    }
    window._adobedpsNewWindows = true;

    window.open = function (url) {
        if (url) {
            var link = document.createElement('a');
            link.href = url;
            bridge.openInNewWindow(link.href);
        }
        return null;
    };

    document.addEventListener('click', function (e) {
        var el = e.target;
        while (el && el.tagName !== 'A') {
            el = el.parentNode;
        }
        if (el && el.href && el.target === '_blank' && !e.defaultPrevented) {
            e.preventDefault();
            bridge.openInNewWindow(el.href);
        }
    }, false);
})();
