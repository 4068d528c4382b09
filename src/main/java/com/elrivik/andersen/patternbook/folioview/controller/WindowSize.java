/*
 * Tracks which window slots are active, using one flag per WindowLocation plus a centre slot.
 * Callers fill the flags from defaults or from another instance, either all of them or only the
 * right or left side; the side copies also choose the centre. The consume and unconsume methods
 * then narrow the flags to one axis, and the unconsume methods turn the remaining slots into a
 * [first, last] index range. The slice methods switch on the centre, so it must be set; a null
 * centre makes the switch throw NullPointerException.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

public class WindowSize {

    /**
     * Indexed by WindowLocation ordinal; the constructor leaves every slot false.
     */
    private final boolean[] _locations;
    /**
     * Null until set explicitly, or until a side copy finds an enabled slot.
     */
    private WindowLocation _centerLocation;


    public WindowSize() {
        _locations = new boolean[WindowLocation.values().length];
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation centerLocation) {
        _centerLocation = centerLocation;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for(WindowLocation location: WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues() {
        for(WindowLocation location: WindowLocation.values()) {
            // Every constant is declared enabled, so this currently sets every slot to true.
            _locations[location.ordinal()] = location.isEnabled();
        }
    }


    public boolean containsEnabledWindowLocation() {
        boolean result = false;
        // Stops at the first enabled slot; returns false when none is set.
        for(boolean location: _locations) {
            if (location) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }


    public void copyEnabledWindowLocations(WindowSize windowSize) {
        for(WindowLocation location: WindowLocation.values()) {
            // Copies only the flags; the centre location is left as it was.
            boolean value = windowSize.get(location);
            _locations[location.ordinal()] = value;
        }
    }

    public void copyEnabledRightWindowLocations(WindowSize windowSize) {
        // The centre is cleared first so it ends up as the first enabled right slot in enum order:
        // with both enabled it is NEAR_RIGHT, with only FAR_RIGHT enabled it is FAR_RIGHT, and
        // with neither it stays null.
        _centerLocation = null;
        for(WindowLocation location: WindowLocation.values()) {
            switch (location) {
                case IN_VIEW:
                case NEAR_DOWN:
                case NEAR_UP:
                case NEAR_LEFT:
                case FAR_DOWN:
                case FAR_UP:
                case FAR_LEFT:
                    _locations[location.ordinal()] = false;
                    break;
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    boolean value = windowSize.get(location);
                    if (value && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = value;
                    break;
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize windowSize) {
        // Mirror of the right-side copy: NEAR_LEFT wins when both left slots are enabled, and the
        // centre stays null when neither is.
        _centerLocation = null;
        for(WindowLocation location: WindowLocation.values()) {
            switch (location) {
                case IN_VIEW:
                case NEAR_DOWN:
                case NEAR_UP:
                case NEAR_RIGHT:
                case FAR_DOWN:
                case FAR_UP:
                case FAR_RIGHT:
                    _locations[location.ordinal()] = false;
                    break;
                case NEAR_LEFT:
                case FAR_LEFT:
                    boolean value = windowSize.get(location);
                    if (value && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = value;
                    break;
            }
        }
    }

    public void consumeVerticalSlice() {
        // With centre IN_VIEW, the five vertical slots are set true whatever they held before and
        // the horizontal slots are cleared. With a side centre, every other slot is cleared and
        // the centre keeps its own flag. A vertical centre reaches the default case and throws.
        switch(_centerLocation) {
            case IN_VIEW:
                for (int i=0; i<_locations.length; i++) {
                    WindowLocation loc = WindowLocation.values()[i];
                    switch (loc) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[i] = true;
                            break;
                        default:
                            // horizontally located
                            _locations[i] = false;
                            break;
                    }
                }
                break;
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                int centerIndex = _centerLocation.ordinal();
                for(int i=0; i<_locations.length; i++) {
                    if (i != centerIndex) {
                        _locations[i] = false;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Beware this-method have side effects on windowLocation so the bounds will appear
     * correct if an inner call is not deduping possible outer windowRange.
     *
     * @param range result
     * @param centerPosition in
     * @param startIndex in
     * @param endIndex in
     */
    public void unconsumeAroundVerticalSlice(int[] range,
                                             int centerPosition,
                                             int startIndex,
                                             int endIndex) {
        // Each enabled vertical slot maps to centerPosition plus its distance and is dropped if
        // that falls outside [startIndex, endIndex]. Example: centre 5, bounds 4..10 gives NEAR_UP
        // 4 (kept), FAR_UP 3 (cleared), NEAR_DOWN 6 and FAR_DOWN 7, so the range is [4, 7]. The
        // range always starts at centerPosition, even if IN_VIEW is disabled or out of bounds.
        switch(_centerLocation) {
            case IN_VIEW:
                range[0] = centerPosition;
                range[1] = centerPosition;
                for (int i=0; i<_locations.length; i++) {
                    if (_locations[i]) {
                        WindowLocation loc = WindowLocation.values()[i];
                        switch (loc) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP:
                                int position = centerPosition + loc.getDistanceFromInView();
                                _locations[i] = _locations[i] && position >= startIndex && position <= endIndex;
                                if (_locations[i]) {
                                    // The else-if is enough because range[0] <= range[1] holds at
                                    // every step, so no position can fall below range[0] and also
                                    // above range[1].
                                    if (position < range[0]) {
                                        range[0] = position;
                                    } else if (position > range[1]){
                                        range[1] = position;
                                    }
                                }
                                break;
                            default:
                                // horizontally located
                                _locations[i] = false;
                                break;
                        }
                    }
                }
                break;
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                // With a side centre no bounds check is made: the range is [centerPosition,
                // centerPosition] if the centre's flag is set and [-1, -1] if not, and every other
                // slot is cleared.
                int centerIndex = _centerLocation.ordinal();

                for(int i=0; i<_locations.length; i++) {
                    if (i == centerIndex) {
                        if (_locations[i]) {
                            range[0] = centerPosition;
                            range[1] = centerPosition;
                        } else {
                            range[0] = -1;
                            range[1] = -1;
                        }
                    } else {
                        _locations[i] = false;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }

    }

    public void unconsumeAroundHorizontalSlice(int[] range,
                                               int centerPosition,
                                               int startIndex,
                                               int endIndex) {

        switch(_centerLocation) {
            case IN_VIEW:
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                range[0] = centerPosition;
                range[1] = centerPosition;
                for (int i=0; i<_locations.length; i++) {
                    if (_locations[i]) {
                        WindowLocation loc = WindowLocation.values()[i];
                        switch (loc) {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW:
                                // Distances are taken relative to the centre slot, so
                                // centerPosition is the centre's own index. Example: centre
                                // NEAR_RIGHT at 8 gives IN_VIEW 7, FAR_RIGHT 9, NEAR_LEFT 6 and
                                // FAR_LEFT 5.
                                int position = centerPosition + loc.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                                _locations[i] = _locations[i] && position >= startIndex && position <= endIndex;
                                if (_locations[i]) {
                                    if (position < range[0]) {
                                        range[0] = position;
                                    } else if (position > range[1]){
                                        range[1] = position;
                                    }
                                }
                                break;
                            default:
                                // vertically located
                                _locations[i] = false;
                                break;
                        }
                    }
                }
                break;
            default:
                // Reached only for a vertical centre, because this slice runs along the row
                // through IN_VIEW.
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }

    }

    public void disableFrom(WindowSize request) {
        for(WindowLocation location: WindowLocation.values()) {
            // Only clears slots: a slot that is enabled in request is turned off here, and every
            // other slot keeps its value.
            if (request.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }





    public boolean get(WindowLocation location) {
        // Reports only the stored flag; the slot's own isEnabled default plays no part.
        return _locations[location.ordinal()];
    }

}
