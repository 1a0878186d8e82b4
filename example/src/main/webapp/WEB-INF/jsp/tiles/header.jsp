<h1>Default header</h1>
