<p>Page body</p>
