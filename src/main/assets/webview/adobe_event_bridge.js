/* Reports the page's touch events to the app (_adobedps_native_overlay.jsEvent): type, page scroll, finger movement, consumed or not. */
(function () {
    var bridge = window._adobedps_native_overlay;
    var isApi15 = VALUE_FROM_JAVA__IS_API_15;
    if (!bridge || window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;
    var lastX = 0;
    var lastY = 0;

    function report(e) {
        var touch = (e.changedTouches && e.changedTouches[0]) || { clientX: lastX, clientY: lastY };
        var start = e.type === 'touchstart';
        var dX = start ? 0 : touch.clientX - lastX;
        var dY = start ? 0 : touch.clientY - lastY;
        lastX = touch.clientX;
        lastY = touch.clientY;
        bridge.jsEvent(e.type, Math.round(window.pageXOffset), Math.round(window.pageYOffset),
                Math.round(dX), Math.round(dY), !!(e._adobedpsConsumed || e.defaultPrevented));
    }

    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
        window.addEventListener(type, function (e) {
            if (isApi15 && type === 'touchstart') {
                report(e);
            } else {
                setTimeout(function () { report(e); }, 0);
            }
        }, true);
    });
})();
