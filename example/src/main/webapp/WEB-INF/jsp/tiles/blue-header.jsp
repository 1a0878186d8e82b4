<h1 style="color: blue">Blue header</h1>
