/* Helpers that the app's pages call once they have loaded. */

// Links inside review and bottom-line text are turned into plain text.
function clearLinks() {
  $('.removeLinks a').each(function () {
    $(this).replaceWith($(this).text());
  });
}

// An article's galleries show their pictures one under another at full width.
function modifyGalleries() {
  $('#content .gallery, #content .image_gallery').each(function () {
    $(this).find('img').css({ width: '100%', height: 'auto', display: 'block' });
  });
}

// Single pictures in an article fit the screen and lose their links.
function setupSingleImages() {
  $('#content img').css({ 'max-width': '100%', height: 'auto' });
  $('#content a > img').each(function () {
    $(this).parent().replaceWith(this);
  });
}

// The lead picture or video is centred at the top of the article.
function centerTopArea() {
  $('#topBlock img, #topBlock iframe, #topBlock object, #topBlock embed').css({
    display: 'block', 'margin-left': 'auto', 'margin-right': 'auto', 'max-width': '100%'
  });
}
