/* Walks no DOM elements: no bridge call takes element data, so the app asks nothing of this script. */
